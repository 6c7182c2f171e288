package com.cydero.remot.controller;

/**
 * One name/value pair of a request, as ApiConnect.mapPostValues writes it in JSON.
 */
public class PostParam {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
