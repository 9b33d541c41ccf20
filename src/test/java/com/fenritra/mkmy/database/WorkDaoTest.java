/*
 * Runs one work through WorkDao's whole cycle: a work parsed from a template's main.json is added,
 * one nested image path and the state are changed and saved, a read by mid checks top-level and
 * nested fields, and a delete leaves nothing to read.
 */
package com.fenritra.mkmy.database;

import com.alibaba.fastjson.JSON;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Robolectric with a plain Application gives WorkDao a working Context and SQLite without starting
 * the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkDaoTest {

    /** A template's main.json names no json, coverurl, namemodel or authname: the row must still go in. */
    static final String MAIN_JSON = "{\"type\":\"photobook\",\"name\":\"book\",\"minSize\":\"1\",\"maxSize\":\"20\","
            + "\"width\":\"1200\",\"height\":\"900\",\"detail\":[{\"item_id\":\"p1\",\"type\":\"group\",\"x\":\"0\",\"y\":\"0\","
            + "\"width\":\"1200\",\"height\":\"900\",\"group_bg\":\"bg1.jpg\",\"group_children\":[{\"item_id\":\"i1\","
            + "\"type\":\"image\",\"x\":\"100\",\"y\":\"100\",\"width\":\"600\",\"height\":\"600\",\"image_src\":\"\"}]}]}";

    @Test
    public void storesUpdatesReadsAndDeletesAWork() {
        WorkDao wd = new WorkDao(RuntimeEnvironment.getApplication());
        Work work = JSON.parseObject(MAIN_JSON, Work.class);
        work.setFatherzip("7514-abc.zip");
        work.setTime("1700000000000");

        Work stored = wd.addWork(work);
        assertNotNull(stored);
        Model image = stored.getDetail().get(0).getGroup_children().get(0);
        image.setImage_src("/sdcard/DCIM/a.jpg");
        // Both edits go on the stored instance, so updateWork must write the nested page tree as
        // well as the state for the asserts below to pass.
        stored.setState(Work.STATE_MAKED);
        wd.updateWork(stored);

        Work read = wd.queryOneById(stored.getMid());
        assertEquals(Work.STATE_MAKED, read.getState());
        assertEquals("7514-abc.zip", read.getFatherzip());
        assertEquals("bg1.jpg", read.getDetail().get(0).getGroup_bg());
        assertEquals("/sdcard/DCIM/a.jpg", read.getDetail().get(0).getGroup_children().get(0).getImage_src());

        wd.deleteWorkByID(stored.getMid());
        // A mid that is no longer stored must give null from queryOneById, not an exception.
        assertNull(wd.queryOneById(stored.getMid()));
    }
}
