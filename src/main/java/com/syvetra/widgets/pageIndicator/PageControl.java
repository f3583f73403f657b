/*
 * Contract for setting the selected page and the total page count.
 */
package com.syvetra.widgets.pageIndicator;

public interface PageControl {
	public void setCurrentPage(int page); 

	public void setTotalNumberOfPages(int number); 
	
}
