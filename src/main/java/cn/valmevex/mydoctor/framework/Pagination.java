/*
 * Holds a paging cursor string and an item count, both changeable through plain setters.
 */
package cn.valmevex.mydoctor.framework;

public class Pagination {
	
	private String cursor;
	private int count;
	
	public Pagination(String cursor, int count) {
		
		this.cursor = cursor;
		this.count = count;
	
	}
	
	public int getCount() {
		return count;
	}
	
	public String getCursor() {
		return cursor;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setCursor(String cursor) {
		this.cursor = cursor;
	}
}
