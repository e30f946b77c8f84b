/*
 * Serializable wrapper for one category name, which has no setter after construction.
 */
package model;

import java.io.Serializable;

public class Category implements Serializable {

    private String name;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
