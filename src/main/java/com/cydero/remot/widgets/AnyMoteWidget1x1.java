/*
 * Provider for a widget with a single button: one row with one column, so getButtonIds reports a
 * 1x1 grid.
 */
package com.cydero.remot.widgets;

import com.cydero.remot.R;

public class AnyMoteWidget1x1 extends AnyMoteWidget{

	public int getLayoutId(){
		return R.layout.anymote_widget_1x1;
	}
	
	private IdHolder[][] ids = {
			{
				new IdHolder(R.id.container11, R.id.command11, R.id.commandImage11)
			}
	};

	@Override
	public IdHolder[][] getButtonIds() 
	{
		return ids;
	}
}
