/*
 * Provider for a one-row, four-column widget.
 */
package com.cydero.remot.widgets;

import com.cydero.remot.R;

public class AnyMoteWidget4x1 extends AnyMoteWidget{

	public int getLayoutId() {
		return R.layout.anymote_widget_4x1;
	}
	
	/**
	 * One row of four holders; the two digits in each id match its row and column in this array,
	 * so command13 is row 1, column 3.
	 */
	private IdHolder[][] ids = {
			{
				new IdHolder(R.id.container11, R.id.command11, R.id.commandImage11),
				new IdHolder(R.id.container12, R.id.command12, R.id.commandImage12),
				new IdHolder(R.id.container13, R.id.command13, R.id.commandImage13),
				new IdHolder(R.id.container14, R.id.command14, R.id.commandImage14)
			}
	};

	@Override
	public IdHolder[][] getButtonIds() {
		return ids;
	}
}
