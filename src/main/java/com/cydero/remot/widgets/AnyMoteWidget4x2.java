/*
 * Provider for a two-row, four-column widget; getButtonIds reports height 2 and width 4 to
 * onReceive.
 */
package com.cydero.remot.widgets;

import com.cydero.remot.R;

public class AnyMoteWidget4x2 extends AnyMoteWidget{

	public int getLayoutId() {
		return R.layout.anymote_widget_4x2;
	}
	
	/**
	 * Rows are the outer entries and columns the inner ones; each id's two digits give its row and
	 * column here, so command23 is row 2, column 3.
	 */
	private IdHolder[][] ids = {
			{
				new IdHolder(R.id.container11, R.id.command11, R.id.commandImage11),
				new IdHolder(R.id.container12, R.id.command12, R.id.commandImage12),
				new IdHolder(R.id.container13, R.id.command13, R.id.commandImage13),
				new IdHolder(R.id.container14, R.id.command14, R.id.commandImage14)
			},
			{
				new IdHolder(R.id.container21, R.id.command21, R.id.commandImage21),
				new IdHolder(R.id.container22, R.id.command22, R.id.commandImage22),
				new IdHolder(R.id.container23, R.id.command23, R.id.commandImage23),
				new IdHolder(R.id.container24, R.id.command24, R.id.commandImage24)
			}
	};

	@Override
	public IdHolder[][] getButtonIds() {
		return ids;
	}
}
