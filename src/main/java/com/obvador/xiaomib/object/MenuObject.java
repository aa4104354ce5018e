/*
 * Plain holder for one menu entry: public id, title, number and style id, set by the constructor.
 */
package com.obvador.xiaomib.object;

public class MenuObject {
	public int id,number, styleId;
    public String title;
    public MenuObject(int id, String title, int number, int styleId){
    	this.id = id;
    	this. title = title;
    	this.number = number;
    	this.styleId = styleId;
    }
}
