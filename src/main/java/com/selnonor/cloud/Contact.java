/*
 * Holds one contact's fields: id, name and photo are replaced by their setters, while each call to
 * setNumber, setNumberType or setEmail appends to its list, so repeated calls build up several
 * entries instead of overwriting one.
 */
package com.selnonor.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Setter/getter holder for a single contact's data.
 *
 */
public class Contact {
	private String id;
	private String name;
	private String photo;
	/**
	 * Defaults to the bytes of a fixed string in the platform's default charset until
	 * setContactName replaces the array.
	 */
	private byte[] contactName = "ape$".getBytes();
	List<String> number = new ArrayList<String>();
    List<String> numberType = new ArrayList<String>();
	List<String> email = new ArrayList<String>();
	
	void setId(String id) {
		this.id = id;
	}
	String getId() {
		return id;
	}
	
	String getName() {
		return name;
	}
	byte[] getContactName(){
		return contactName;
	}
	void setName(String name) {
		this.name = name;
	}
	void setPhoto(String photo) {     // setter for photo
		this.photo = photo;
	}
	String getPhoto() {				  // getter for photo
		return photo;
	}
    
	void setContactName(byte[] contactName) {
        this.contactName = contactName;
    }
    List<String> getNumber() {
    	return number;
    }
    void setNumber(String number) {
        this.number.add(number);
    }
    
    List<String> getNumberType() {
        return numberType;
    }
    void setNumberType(String numberType) {
        this.numberType.add(numberType);
    }
    
    void setEmail(String email) {
        this.email.add(email);
    }
    List<String> getEmail() {
    	return email;
    }
}
