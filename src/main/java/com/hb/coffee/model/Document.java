/*
 * Holds one document from the sync data; applySyncData keeps the list in coffee rather than in the
 * database.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class Document implements Serializable {

	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
