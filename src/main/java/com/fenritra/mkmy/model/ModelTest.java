/*
 * Supplies fixed JSON text through three static methods, each returning a literal string assembled
 * by concatenation; no method takes input, reads state or builds objects, so every call yields the
 * same content. The arrays differ in shape: a flat list of three image entries, a two-level list
 * of named groups holding item objects, and a flat list of five calendar entries. Callers parse
 * the text themselves, so a key renamed here must also be renamed wherever it is read.
 */
package com.fenritra.mkmy.model;

public class ModelTest {
    /**
     * Returns a JSON array of three objects, each with the keys imgURL, type and pid; the type
     * values are not all the same, so a consumer that branches on type sees more than one case
     * from this data.
     */
    public static String getTetui()
    {
        return "[{" +
                "\"imgURL\":\"http://test.printshop.example/Public/Uploads/startimage/562dc291d8175.jpg\",\"type\":\"photobook\",\"pid\":\" xxx-xxxxxxx\"},{" +
                "\"imgURL\":\"http://test.printshop.example/Public/Uploads/startimage/561c7952a15dd.jpg\",\"type\":\"photoframe\",\"pid\":\" xxx-xxxxxxx\"},{" +
                "\"imgURL\":\"http://test.printshop.example/Public/Uploads/startimage/561c797482e2b.jpg\",\"type\":\"photoframe\",\"pid\":\" xxx-xxxxxxx\"}" +
                "]";
    }

    /**
     * Returns a JSON array of groups, each an object with a name and an items array; the first
     * group holds six items and the second holds one.
     */
    public static String getPhotoBookList()
    {

        // Every item carries the same keys in the same order: imgURL, a content array of three
        // strings, name, paper, size, pages, type, price and detail. All values are strings except
        // in the first item, whose paper is a JSON null, so a parser mapping paper to a field must
        // accept null there. The items share their content lists and repeat most text fields,
        // differing mainly in imgURL and detail.
        String photobookdet = "[{" +
                "\"name\":\"<null>\"," +
                "\"items\":[{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/5649aaa7b43ca.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"null\"," +
                "\"paper\":null," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"7514-7b81cc136d0950782a36e045a0ad8ee757609175c08e2000d340a84011f5adb9\"" +
                "},{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/5641afca8ec2e.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"经典1-1\"," +
                "\"paper\":\"\u6fff光彩承200g\"," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"7527-b0e4c8ce3307ba0e16071c021eb2c74c87d3718d2a40c64eb5c778cc0b94bff7\"" +
                "},{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/56415b64e2af4.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"经典1-1\"," +
                "\"paper\":\"\u6fff光彩承200g\"," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"8360-608199e7a757d9321b679f4862b6f36724c277a90411433e27d71cae6350272c\"" +
                "},{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/564166f87bb01.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"经典1-1\"," +
                "\"paper\":\"\u6fff光彩承200g\"," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"99352-d5e6415114d50166152a9b08b924d94006696d7e4068b0174dcb54e09c6a2254\"" +
                "},{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/564702897b0a1.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"经典1-1\"," +
                "\"paper\":\"\u6fff光彩承200g\"," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"102809-3a3822591d2a10369bacbe3cdc2712d5429b126ef33f4537739fcf4809977207\"" +
                "},{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/564185414a18c.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"经典1-1\"," +
                "\"paper\":\"\u6fff光彩承200g\"," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"xxx-xxxxxxx\"" +
                "}]},{" +
                "\"name\":\"\u7bbf约\"," +
                "\"items\":[{" +
                "\"imgURL\":\"http: //test.printshop.example/Public/Uploads/product2/5642e8f3b4e88.jpg\"," +
                "\"content\":[\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5162717d.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac5726f928.jpg\",\"http: " +
                "//test.printshop.example/Public/Uploads/product2/564ac578d2c12.jpg\"]," +
                "\"name\":\"经典1-1\"," +
                "\"paper\":\"\u6fff光彩承200g\"," +
                "\"size\":\"8*10cm\"," +
                "\"pages\":\"28-80张\"," +
                "\"type\":\"胶订装订\"," +
                "\"price\":\"55‿90元\"," +
                "\"detail\":\"xxx-xxxxxxx\"" +
                "}]}]";
        // The text is handed back as one string, so each caller parses the whole two-level
        // structure even when it needs only one group.
        return photobookdet;
    }

    /*
    * 获取台历
    * */
    public static  String getDeskCalendar()
    {
        // Builds a JSON array of five objects, each with name, imgURL and detail keys; all five
        // carry identical values, so a list built from this text has five indistinguishable rows
        // and anything keyed on detail sees duplicates.
        String data = "[" +
                "{" +
                "\"name\":\"台历1\"," +
                "\"imgURL\":\"\"," +
                "\"detail\":\"7909-5391a7450f26da5a7e924c5edc2ea04f072696bd59a91cc58bf05a03abf786f0\"" +
                "}," +
                "{" +
                "\"name\":\"台历1\"," +
                "\"imgURL\":\"\"," +
                "\"detail\":\"7909-5391a7450f26da5a7e924c5edc2ea04f072696bd59a91cc58bf05a03abf786f0\"" +
                "}," +
                "{" +
                "\"name\":\"台历1\"," +
                "\"imgURL\":\"\"," +
                "\"detail\":\"7909-5391a7450f26da5a7e924c5edc2ea04f072696bd59a91cc58bf05a03abf786f0\"" +
                "}," +
                "{" +
                "\"name\":\"台历1\"," +
                "\"imgURL\":\"\"," +
                "\"detail\":\"7909-5391a7450f26da5a7e924c5edc2ea04f072696bd59a91cc58bf05a03abf786f0\"" +
                "}," +
                "{" +
                "\"name\":\"台历1\"," +
                "\"imgURL\":\"\"," +
                "\"detail\":\"7909-5391a7450f26da5a7e924c5edc2ea04f072696bd59a91cc58bf05a03abf786f0\"" +
                "}" +
                "]";

        // Returned as is; nothing here converts it to objects, so any model class reading it
        // depends on the three key names above.
        return  data;
    }
}
