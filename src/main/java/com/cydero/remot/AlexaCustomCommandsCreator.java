/*
 * Screen for building a voice command from imported functions. The add button starts the shared
 * import flow, results with RESULT_ALLCODES are appended to listModel, and the drag-sort list lets
 * the user reorder them by a handle. Typing a name only updates the preview text, and nothing here
 * stores the command.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.MacroFunctionsAdapter;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.ui.FloatLabelEditText;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class AlexaCustomCommandsCreator extends BaseActivity {


    MacroFunctionsAdapter adapterFcts;
    FloatLabelEditText editCommandName;
    DragSortListView listFunctions;
    FloatingActionButton addButton;
    TextView txtTutorial, txtTutorial2;
    TextWatcher textWatcher;

    /**
     * Backing list shared with adapterFcts; onActivityResult appends to it and then notifies the
     * adapter.
     */
    ArrayList<Item> listModel = new ArrayList<>();
    String alexaCommand = "Alexa, tell AnyMote to ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        // Calls the no-argument overload below, which inflates the layout and binds the views;
        // this must come before R.id.parent is looked up for its background color.
        setContentView();
        initActionBar();

        enableActionBarSimple(getResources().getString(R.string.echo_title));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
    }

    void setContentView(){
        setContentView(R.layout.alexa_command_creator);
        addButton = (FloatingActionButton) findViewById(R.id.addButton);
        listFunctions = (DragSortListView) findViewById(R.id.list_functions);
        adapterFcts = new MacroFunctionsAdapter(this, listModel);
        listFunctions.setAdapter(adapterFcts);

        txtTutorial = (TextView) findViewById(R.id.txt_tutorial);
        txtTutorial2 = (TextView) findViewById(R.id.txt_tutorial2);
        setTypefaceForText(txtTutorial, FONT_THIN);
        setTypefaceForText(txtTutorial2, FONT_THIN);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupsHelper.importNewCommandFlow(AlexaCustomCommandsCreator.this, null, null);
            }
        });

        initDragList();
        initTextWatcher();
        editCommandName = (FloatLabelEditText) findViewById(R.id.edit_name);
        editCommandName.getEditText().addTextChangedListener(textWatcher);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored. Accepted items go after existing
        // ones: two imports of 3 and 2 items give 5 rows in arrival order.
        if(resultCode != RESULT_CANCELED && requestCode == Globals.RESULT_ALLCODES){
            List<Item> items =  Utils.getFunctionsArray(data);
            listModel.addAll(items);
            adapterFcts.notifyDataSetChanged();
        }
    }

    void initTextWatcher(){
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // A blank name shows the hint; otherwise the prefix plus the typed text is shown.
                if (charSequence.toString().trim().equals(""))
                    txtTutorial.setText("Enter a custom name for your command");
                else
                    txtTutorial.setText(alexaCommand + charSequence.toString());
                ;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    void initDragList(){
        // Sorting only, with removal off; a drag starts from the row view with id handler. The
        // controller serves as both float view manager and touch listener.
        DragSortController controller = new DragSortController(listFunctions);
        controller.setDragHandleId(R.id.handler);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(0);
        listFunctions.setFloatViewManager(controller);
        listFunctions.setOnTouchListener(controller);
        listFunctions.setDragEnabled(true);
    }
}
