package com.bmob.utils;

public final class thing {
	public static final String jJ = "UTF-8";
}
