/*
 * Plain data holder with public fields and no behaviour. One type carries both jokes and
 * categories, each using only the fields it needs.
 */
package com.evnoza.jokes.values;

/**
 * One joke, or one category, as the screens and the API replies hold it.
 */
public class JokeInfo {
	public long id;
	public String title;
	public String material;
	public float rating;
	public int votes;
	public float userrating;
	public int favorite;
	public int prev;
	public int next;
	public String category;
	public int category_id;
}
