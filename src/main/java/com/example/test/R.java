package com.example.test;

public final class R {
	private R() {}
}
