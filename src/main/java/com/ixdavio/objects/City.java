/*
 * Plain bean for a city and its fares, with a no-argument constructor, getters and setters; toMap
 * gives all five fields under their own names so the city can be written as one node.
 */
package com.ixdavio.objects;

import java.util.HashMap;
import java.util.Map;

//Ciudad con sus tarifas, guardada en la tabla cities y en el nodo cities del usuario
public class City {
    private String code;
    private String name;
    private String prices;
    /**
     * Both are kept as int, so toMap puts them in as Integer values, not booleans.
     */
    private int isUnits;
    private int isSelected;

    public City() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrices() {
        return prices;
    }

    public void setPrices(String prices) {
        this.prices = prices;
    }

    public int getIsUnits() {
        return isUnits;
    }

    public void setIsUnits(int isUnits) {
        this.isUnits = isUnits;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Keys match the field and getter names; null strings go in as null values.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("name", name);
        result.put("prices", prices);
        result.put("isUnits", isUnits);
        result.put("isSelected", isSelected);
        return result;
    }
}
