package com.car.common.model;

/** One result line of the TCP test link: "name,result". */
public class ResultItem {
    public String name;
    public String result;

    public static ResultItem parse(String line) {
        ResultItem item = new ResultItem();
        String[] parts = line.split(",", 2);
        item.name = parts[0];
        item.result = parts.length > 1 ? parts[1] : "";
        return item;
    }
}
