/*
 * Provider for a one-row, two-column widget; getButtonIds reports height 1 and width 2, which
 * onReceive compares with custom update requests.
 */
package com.cydero.remot.widgets;

import com.cydero.remot.R;

public class AnyMoteWidget2x1 extends AnyMoteWidget{

	public int getLayoutId() {
		return R.layout.anymote_widget_2x1;
	}
	
	private IdHolder[][] ids = {
			{
				new IdHolder(R.id.container11, R.id.command11, R.id.commandImage11),
				new IdHolder(R.id.container12, R.id.command12, R.id.commandImage12)
			}
	};

	@Override
	public IdHolder[][] getButtonIds() {
		return ids;
	}
}
