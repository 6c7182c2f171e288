/*
 * Hosts a single macro screen. It reads the macro from the "function" intent extra, titles the
 * action bar with its function text, and places a DisplaySingleMacroFragment in the layout. Back
 * presses and activity results are forwarded to that fragment, so it must exist before either
 * arrives. On destroy, when the base context is a TabListMacros, the macro is handed back to it
 * through onActivityResult with the change-macro result code.
 */
package com.cydero.remot;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.fragments.DisplaySingleMacroFragment;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.MacroFunctionsAdapter;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.tablet.TabListMacros;
import com.mobeta.android.dslv.DragSortListView;

public class MacroFunctionsActivity extends BaseActivity {

    DragSortListView listFunctions;
    MacroFunctionsAdapter adapter;
    RelativeLayout parent;
    Item macro = new Item();
    boolean chooseRemote;
    boolean isNewMacro;
    BaseFragment fragment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setHasActionBar(true);

        setContentView(R.layout.macro_functions);
        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        // The extra must be present: a missing one leaves macro null, and the next line throws.
        macro = (Item) getIntent().getSerializableExtra("function");
        enableActionBarSimple(macro.getFunction());

        chooseRemote = getIntent().getBooleanExtra("chooseRemote", false);

            fragment = new DisplaySingleMacroFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.layout_list_functions_peralexa, fragment);
            ft.commit();

        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment handles the back press first, then the activity finishes whatever the
        // fragment did.
        fragment.onBackPressed();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(getBaseContext() instanceof TabListMacros)
        {
            TabListMacros act = (TabListMacros) getBaseContext();
            Intent data = new Intent();
            data.putExtra("function", macro);
            // The request code is -1, and the macro sent is the object read from the intent in
            // onCreate.
            act.onActivityResult(-1, Globals.RESULT_CHANGE_MACRO, data);
        }

    }

}
