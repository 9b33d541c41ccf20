package com.fenritra.mkmy.model;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelRulesTest {

    /** The DB and the upload store the page tree as fastjson text; rendering state must not go with it. */
    @Test
    public void pageTreeSurvivesJsonWithoutRuntimeFields() {
        Model page = new Model();
        page.setType("group");
        Model child = new Model();
        child.setType("image");
        child.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
        child.setModel(page);
        page.setGroup_children(new ArrayList<>(Collections.singletonList(child)));
        page.setMaked(true);
        page.setMakeIndex(1);

        String json = JSON.toJSONString(Collections.singletonList(page));
        assertFalse(json.contains("maked") || json.contains("makeIndex") || json.contains("\"model\""));

        Model back = JSON.parseArray(json, Model.class).get(0);
        assertFalse(back.isMaked());
        assertEquals(0, back.getMakeIndex());
        Model backChild = back.getGroup_children().get(0);
        assertEquals("image", backChild.getType());
        assertEquals(child.getImage_affine(), backChild.getImage_affine());
        assertNull(backChild.getModel());
    }

    /** A selection restored from JSON must still match the grid's images, which are other instances. */
    @Test
    public void restoredSelectionMatchesImagesByPath() {
        Image shown = new Image();
        shown.setPath("/sdcard/DCIM/a.jpg");
        List<Image> restored = JSON.parseArray(JSON.toJSONString(Collections.singletonList(shown)), Image.class);
        restored.get(0).setCheck(true);
        assertTrue(restored.contains(shown));
    }

    /** Cart rows load the same work anew; one cart line (json id and fold id) is one key of buyItems. */
    @Test
    public void cartLineIsOneBuyItemsKey() {
        LinkedHashMap<Work, Integer> buyItems = new LinkedHashMap<>();
        buyItems.put(cartWork("10"), 1);
        buyItems.put(cartWork("10"), 2);
        buyItems.put(cartWork("31"), 1);
        assertEquals(2, buyItems.size());
        assertEquals(Integer.valueOf(2), buyItems.get(cartWork("10")));
    }

    private static Work cartWork(String foldid) {
        Work work = JSON.parseObject("{\"type\":\"photobook\",\"name\":\"book\"}", Work.class);
        work.setJson("7514-abc");
        work.setFoldid(foldid);
        return work;
    }
}
