/*
 * List header with an optional title; getHeight returns a fixed 32 for every header.
 */
package com.meldenex.common.model;

public class GLColorCardListHeader {
	public String title;

	public GLColorCardListHeader() {
	}

	public GLColorCardListHeader(String title) {
		this.title = title;
	}

	public static int getHeight() {
		return 32;
	}
}
