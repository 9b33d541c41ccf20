package com.fenritra.mkmy.model.item;

import com.fenritra.mkmy.model.Model;

/**
 * Editor item: an area that opens a page of its own, editor_src its rendered image.
 */
public class EditorItemAttrs extends BaseItemAttrs {
    Model model = null;
    String editor_src = "";

    public EditorItemAttrs() {
        super();
        setType(TYPE_EDITOR);
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public String getEditor_src() {
        return editor_src;
    }

    public void setEditor_src(String editor_src) {
        this.editor_src = editor_src;
    }
}
