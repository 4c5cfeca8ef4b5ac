package com.nordenia.leaplibrary.commons.utils;

public class Fibonacci {

	/**
	 * @return the n-th Fibonacci number (fib(1) = fib(2) = 1), 0 for n <= 0
	 */
	public static long fib(int n) {
		long previous = 0;
		long current = 0;
		for (int i = 1; i <= n; i++) {
			long next = (i == 1) ? 1 : previous + current;
			previous = current;
			current = next;
		}
		return current;
	}
}
