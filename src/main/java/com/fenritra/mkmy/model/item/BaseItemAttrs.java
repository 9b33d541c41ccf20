/*
 * Base set of layout attributes for an item: a string type tag, current size and position, scale
 * ratios and the original size and position they scale from, plus an id and a focus flag.
 * convert() derives the current values from the originals, so the origin fields and ratios must be
 * set before it runs. The copy constructor clones all of these fields into a new instance.
 */
package com.fenritra.mkmy.model.item;

import com.fenritra.mkmy.utils.log.LogUtils;

public class BaseItemAttrs {
    /**
     * The enum mirrors the TYPE_ strings below, but the type field stores the string form, and
     * nothing here maps one to the other.
     */
    public static enum ItemType {
        ITEMTYPE_NULL, ITEMTYPE_IMAGE, ITEMTYPE_GROUP, ITEMTYPE_TEXT, ITEMTYPE_PICTURE, ITEMTYPE_EDITOR
    }

    public static String TYPE_NULL = "null";
    public static String TYPE_IMAGE = "image";
    public static String TYPE_GROUP = "group";
    public static String TYPE_TEXT = "text";
    public static String TYPE_PICTURE = "picture";
    public static String TYPE_EDITOR = "editor";
    //子类型
    String type = TYPE_NULL;      //item type;
    //item的基本属性
    double width = 0;
    double height = 0;
    double px = 0;
    double py = 0;
    /**
     * Scale factors applied by convert(); a zero ratio means no scaling, because convert() skips
     * that axis entirely.
     */
    double ratioW = 0;
    double ratioH = 0;
    /**
     * Unscaled geometry that convert() multiplies by the ratios; a zero value here leaves the
     * matching current value untouched rather than setting it to zero.
     */
    double width_origin = 0;
    double height_origin = 0;
    double px_origin = 0;
    double py_origin = 0;

    //item的唯一建
    String id;
    boolean isFocus = false;

    public BaseItemAttrs() {
    }

    /**
     * Copies every field declared in this class, including id, so the copy shares the same id;
     * fields added by subclasses such as ImageItemAttrs are not copied.
     */
    public BaseItemAttrs(BaseItemAttrs orignAttr) {
        id = orignAttr.id;
        type = orignAttr.type;
        width = orignAttr.width;
        height = orignAttr.height;
        px = orignAttr.px;
        py = orignAttr.py;
        ratioW = orignAttr.ratioW;
        ratioH = orignAttr.ratioH;
        width_origin = orignAttr.width_origin;
        height_origin = orignAttr.height_origin;
        px_origin = orignAttr.px_origin;
        py_origin = orignAttr.py_origin;
        isFocus = orignAttr.isFocus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getPx() {
        return px;
    }

    public void setPx(double px) {
        this.px = px;
    }

    public double getPy() {
        return py;
    }

    public void setPy(double py) {
        this.py = py;
    }

    public double getRatioW() {
        return ratioW;
    }

    public void setRatioW(double ratioW) {
        this.ratioW = ratioW;
    }

    public double getRatioH() {
        return ratioH;
    }

    public void setRatioH(double ratioH) {
        this.ratioH = ratioH;
    }

    public double getWidth_origin() {
        return width_origin;
    }

    public void setWidth_origin(double width_origin) {
        this.width_origin = width_origin;
    }

    public double getHeight_origin() {
        return height_origin;
    }

    public void setHeight_origin(double height_origin) {
        this.height_origin = height_origin;
    }

    public double getPx_origin() {
        return px_origin;
    }

    public void setPx_origin(double px_origin) {
        this.px_origin = px_origin;
    }

    public double getPy_origin() {
        return py_origin;
    }

    public void setPy_origin(double py_origin) {
        this.py_origin = py_origin;
    }

    public boolean isFocus() {
        return isFocus;
    }

    public void setFocus(boolean focus) {
        isFocus = focus;
    }

    /**
     * Width and px scale by ratioW, height and py by ratioH, each only when both its ratio and its
     * origin are non-zero. Example: width_origin 200, px_origin 0 and ratioW 0.5 give width 100,
     * while px keeps whatever it held before.
     */
    public void convert()
    {
        //缩放尺寸参数
        if(ratioW !=0)
        {
            if(width_origin !=0)
            {
                width = width_origin * ratioW;
            }

            if(px_origin != 0)
            {
                px = px_origin*ratioW;
            }
        }

        if(ratioH != 0)
        {
            if(height_origin != 0)
            {
                height = height_origin*ratioH;
            }
            if(py_origin !=0 )
            {
                py = py_origin*ratioH;
            }
        }
        // Both coordinates are logged through LogUtils.e on every call, whichever branches ran.
        LogUtils.e("px_origin = "+px_origin+",px = "+px);
        LogUtils.e("py_origin = "+py_origin+",py = "+py);
    }

}
