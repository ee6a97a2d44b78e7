/*
 * Callback that receives the title of a chosen selection action and the text that was selected.
 */
package com.braveto.views;

public interface ActionSelectListener {
	void onClick(String title, String selectedData);
}
