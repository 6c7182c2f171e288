/*
 * Lets the user pick a file and imports remotes from it, handling either one JSON-encoded remote
 * or a multi-device .PR5 text file. onCreate wires the two buttons and checks read-storage
 * permission; the picker result reaches onActivityResult, which hands the URI to parseRemote, and
 * that dispatches by file extension. A successful parse fills either the single remote field or
 * the multipleRemotes list, shows a summary and reveals the import button. The import click then
 * saves whatever the parse left behind and returns to StartActivity.
 */
package com.cydero.remot;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.wifi.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public class ImportRemote extends BaseActivity {

    private MaterialButton selectFile;
    private MaterialButton importRemote;

    /**
     * hintText receives the HTML summary of the parsed file; hintInfo is only styled here.
     */
    TextView hintInfo, hintText;


    /**
     * Set by the JSON branch of parseRemote; the PR5 branch sets it to null, and the import click
     * uses that null to choose the multi-remote branch.
     */
    RemoteObj remote;
    /**
     * Filled by parsePr5File in the order devices first appear in the file; each entry already has
     * an id and path name.
     */
    ArrayList<RemoteObj> multipleRemotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initLayout();

        selectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });
        // The import button is enabled only after a parse succeeds, and a failed parse disables
        // it, so one of remote or multipleRemotes is populated when this runs.
        importRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remote != null) {
                    Random rand = new Random();
                    // A JSON remote keeps whatever id it was exported with, so a fresh random int
                    // (possibly negative, e.g. "-42") replaces it and names the saved file
                    // "-42.json".
                    remote.setId("" + rand.nextInt());
                    remote.setPathName(remote.getId() + ".json");
                    RemoteManager.saveRemote(MigrationHelper.remoteObjToRemote(remote));
                    Toast.makeText(ImportRemote.this, "Remote " + remote.getName() + " saved", Toast.LENGTH_LONG).show();
                } else {
                    // PR5 remotes got their ids during parsing, so they are converted and saved
                    // without changes.
                    for (RemoteObj obj : multipleRemotes) {
                        RemoteManager.saveRemote(MigrationHelper.remoteObjToRemote(obj));
                    }

                    Toast.makeText(ImportRemote.this, multipleRemotes.size() + " remotes saved", Toast.LENGTH_LONG).show();
                }

                Intent i = new Intent(ImportRemote.this, StartActivity.class);
                startActivity(i);

                // Finishing removes the import screen from the back stack once StartActivity is
                // opened.
                finish();
            }
        });

        // Runs after the listeners are attached, so the screen is usable while the permission
        // dialog is pending.
        handlePermissions();

    }

    /**
     * Timestamp taken just before each permission request; onRequestPermissionsResult subtracts it
     * to tell how long the system dialog was shown.
     */
    long requestPermissionStart = 0;

    /**
     * Does nothing when READ_EXTERNAL_STORAGE is already granted; otherwise it shows the rationale
     * popup first if the platform asks for one, and requests the permission only after the user
     * taps Allow.
     */
    public void handlePermissions() {
        if (!Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPopupMessage(getString(R.string.ask_permission_storage), "Information", new ConfirmPopupInterface() {
                    @Override
                    public void ok() {
                        requestPermissionStart = System.currentTimeMillis();
                        Utils.requestPermission(ImportRemote.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }, "Allow");
            } else {
                requestPermissionStart = System.currentTimeMillis();
                Utils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only results for request code 13 are handled here; other codes are ignored.
        if (requestCode == 13) {
            // An empty grantResults array (a cancelled request) falls into the denied branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Debug.d("permission", "granted");

            } else {
                Debug.d("permission", "denied");

                // a denial this fast means the system answered without asking the user
                if (System.currentTimeMillis() - requestPermissionStart < 300) {

                    Debug.d("permission", "detect auto denied");

                    // The popup sends the user to the app's permissions page and closes this
                    // screen, since no dialog can be shown again.
                    showPopupMessage(getString(R.string.ask_permission_storage), "Information", new ConfirmPopupInterface() {


                        @Override
                        public void ok() {
                            Utils.goToPermissionsPage(ImportRemote.this);
                            finish();

                        }
                    }, "Allow");
                } else {
                    // A denial the user chose closes the screen, because the file cannot be read
                    // without the permission.
                    finish();

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_FILE_REQUESTCODE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {

                    // The File is used only for the name of the URI path's last segment, which
                    // parseRemote checks for the .PR5 extension; the content itself is read
                    // through the URI.
                    File file = new File(uri.getPath());
                    parseRemote(file, uri);
                }


            }
        }
        // The superclass call comes after local handling, so it also sees this activity's own
        // picker results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses the parser from the extension, case-insensitively: "backup.pr5" goes to parsePr5File
     * and any other name is parsed as JSON. Any exception in the JSON path, including a null name
     * or code list, lands in the catch, which clears both result fields and disables import.
     */
    private void parseRemote(File file, Uri uri) {
        try {
            if (file.getName().toUpperCase().endsWith(".PR5")) {
                parsePr5File(uri);
            } else {


                String content = HttpConnectionUtils.convertStreamToString(getContentResolver().openInputStream(uri));

                // The mapper assigns the field before validation; if a check below throws, the
                // catch resets it to null.
                remote = ApiConnect.mapper.readValue(content, RemoteObj.class);
                // A name made only of spaces counts as empty and is rejected.
                if (remote.getName().trim().length() == 0) {
                    throw new Exception("Invalid remote name");
                }
                if (remote.getAll_codes().size() == 0) {
                    throw new Exception("This remote has no buttons");
                }

                // The summary is HTML, so the name appears bold-labelled via Html.fromHtml; a name
                // containing markup is interpreted as such.
                String txt = "Selected remote:<br><br>";
                txt += "<b>Name:</b> " + remote.getName() + "<br>";
                txt += "<b>Number of commands:</b> " + remote.getAll_codes().size();
                hintText.setText(Html.fromHtml(txt));
                importRemote.setEnabled(true);
                importRemote.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Invalid .amsr file", Toast.LENGTH_LONG).show();
            remote = null;
            multipleRemotes = null;
            importRemote.setEnabled(false);
        }
    }

    /**
     * Decodes the file as UTF-16 text and groups its "DeviceN_Key=value" lines into one RemoteObj
     * per device prefix. Lines not starting with "Device" are skipped; a malformed Device line
     * throws, and the catch rejects the whole file.
     */
    private void parsePr5File(Uri uri) {
        try {
            // Clearing the single remote makes the import click take the multi-remote branch.
            this.remote = null;
            Random rand = new Random();
            InputStream inputStream = getContentResolver().openInputStream(uri);
            String content;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at end of stream, which ends the loop; chunks are collected so
                // the full file is decoded at once.
                while ((n = inputStream.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                // Java's UTF-16 decoder honours a byte-order mark and assumes big-endian when none
                // is present.
                content = new String(bytes.toByteArray(), "UTF-16");
            } finally {
                inputStream.close();
            }

            // Splitting on \n leaves any \r on each line; the trim below removes it.
            String[] lines = content.split("\n");
            HashMap<String, RemoteObj> remotes = new HashMap<>();
            multipleRemotes = new ArrayList<>();
            int numCmds = 0;
            for (String l : lines) {
                l = l.trim();
                if (l.startsWith("Device")) {

                    // Replacing '=' with '_' lets one split separate prefix, key and button name:
                    // "Device1_DeviceButtonMap_Power=12*34" gives parts "Device1",
                    // "DeviceButtonMap", "Power". A line with no '_' or '=' has only one part and
                    // parts[1] throws.
                    String[] parts = l.replace("=", "_").split("_");
                    String remoteNr = parts[0];
                    String lineKey = parts[1];
                    // Takes everything after the first '=', so a value may itself contain '=' or
                    // '_'.
                    String data = l.substring(l.indexOf('=') + 1);


                    //remote number

                    RemoteObj remote = remotes.get(remoteNr);


                    // The first line seen for a prefix creates that device; the map keeps later
                    // lines, in any order, attached to the same object.
                    if (remote == null) {
                        remote = new RemoteObj();
                        remote.setId("" + rand.nextInt());
                        remote.setPathName(remote.getId() + ".json");
                        multipleRemotes.add(remote);
                        remotes.put(remoteNr, remote);
                    }

                    if (lineKey.equals("Brand")) {
                        remote.setBrand(data);
                    }
                    if (lineKey.equals("TypeName")) {
                        remote.setType(data);
                    }
                    if (lineKey.equals("DeviceLabel")) {
                        remote.setName(data);
                    }
                    if (lineKey.equals("Model")) {
                        remote.setModel(data);
                    }

                    //add function
                    if (lineKey.equals("DeviceButtonMap")) {
                        // Because the line was split on '_', a button name containing an
                        // underscore keeps only its first segment.
                        String buttonName = parts[2];
                        RemoteFunction fct = new RemoteFunction();
                        fct.setId(UUID.randomUUID().toString());
                        fct.setFunction(buttonName);
                        fct.setOriginalFunctionName(buttonName);
                        fct.setCode1(data);
                        // A value like "12*34" becomes code1 "12" and code2 "34"; a value such as
                        // "12*" splits into one part and keeps the whole string as code1.
                        if (data.contains("*")) {
                            String[] dataParts = data.split("\\*");
                            if (dataParts.length > 1) {
                                fct.setCode1(dataParts[0].trim());
                                fct.setCode2(dataParts[1].trim());
                            }
                        }

                        // Relies on a new RemoteObj already having a non-null code list.
                        remote.getAll_codes().add(fct);

                        // Counts buttons across all devices; the summary reports this total rather
                        // than a per-device count.
                        numCmds++;
                    }

                }
            }


            String txt = "Selected remotes:<br><br>";
            for (RemoteObj rem : multipleRemotes) {
                // A device with no DeviceLabel line shows its name as null here.
                txt += "<b>Name:</b> " + rem.getName() + "<br>";

            }


            txt += "<b>Number of commands:</b> " + numCmds;
            hintText.setText(Html.fromHtml(txt));
            importRemote.setEnabled(true);
            importRemote.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            // Both result fields are cleared so a previous successful parse cannot be imported
            // after this failure.
            Toast.makeText(ImportRemote.this, "Invalid .PR5 file", Toast.LENGTH_LONG).show();
            remote = null;
            multipleRemotes = null;
            importRemote.setEnabled(false);
        }

    }


    public static final int CHOOSE_FILE_REQUESTCODE = 233;

    /**
     * Accepts any MIME type, since neither .PR5 nor the JSON export has a type the picker can
     * filter on, and CATEGORY_OPENABLE limits results to files openInputStream can read.
     */
    public void pickFile() {
        String mimeType = "*/*";
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooserIntent;

        // A vendor file manager action; if it resolves, it becomes the chooser's main target and
        // the generic GET_CONTENT intent is offered beside it as an initial intent.
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.putExtra("CONTENT_TYPE", mimeType);
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (getPackageManager().resolveActivity(sIntent, 0) != null) {
            // it is device with samsung file manager
            chooserIntent = Intent.createChooser(sIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});

        } else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }

        // The chooser is started with CHOOSE_FILE_REQUESTCODE so onActivityResult can recognise
        // the reply.
        try {
            startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }

        // The analytics event is sent whether or not a file manager could be launched.
        Analytics.sendUserEvent("navigation", "import_file_remote", "select_file_clicked");

    }


    public void setContentView() {
        setContentView(R.layout.import_remote);
    }

    private void initLayout() {
        findViewById(R.id.txtTitle);
        findViewById(R.id.txtBkpRst);

        selectFile = (MaterialButton) findViewById(R.id.selectFile);
        importRemote = (MaterialButton) findViewById(R.id.importRemote);

        hintInfo = (TextView) findViewById(R.id.layout_info);
        hintText = (TextView) findViewById(R.id.layout_hint_text);

        hintInfo.setTypeface(FONT_THIN);
        hintText.setTypeface(FONT_THIN);
        selectFile.setTypeface(FONT_REGULAR);
        importRemote.setTypeface(FONT_REGULAR);


        // The import button takes the app's current colour theme, unlike the select button.
        importRemote.setTheme(ApplicationContext.getApplicationExeColorTheme());


        setHasActionBar(true);
        enableActionBarSimple(getResources().getString(R.string.settings_import_remote));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        // The left arrow behaves like the system back key.
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });


    }


}
