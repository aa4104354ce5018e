/*
 * Holds one contact as three public mutable strings: relation, name and phone.
 */
package com.obvador.xiaomib.object;

public class ContactObject {
	public String relate, name, phone;

	public  ContactObject(String relate, String name, String phone){
		this.relate = relate;
		this.name = name;
		this.phone = phone;
	}
}
