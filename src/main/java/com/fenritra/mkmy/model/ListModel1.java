package com.fenritra.mkmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * A catalogue group: its image and its templates.
 */
public class ListModel1 implements Serializable {
    private String imgurl;
    private List<DetailsBean> details;

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public List<DetailsBean> getDetails() {
        return details;
    }

    public void setDetails(List<DetailsBean> details) {
        this.details = details;
    }

    /**
     * One template of the catalogue: detail is the template zip id "<bytes>-<sha256>", content the
     * images shown on its page, info JSON text of its details, binding its fold id.
     */
    public static class DetailsBean implements Serializable {
        private String name;
        private String imgurl;
        private String detail;
        private String binding;
        private List<String> content;
        private String info;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImgurl() {
            return imgurl;
        }

        public void setImgurl(String imgurl) {
            this.imgurl = imgurl;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public String getBinding() {
            return binding;
        }

        public void setBinding(String binding) {
            this.binding = binding;
        }

        public List<String> getContent() {
            return content;
        }

        public void setContent(List<String> content) {
            this.content = content;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }
}
