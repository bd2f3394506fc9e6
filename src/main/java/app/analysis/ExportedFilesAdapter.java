/*
 * Shows a list of exported files in a RecyclerView, each row with its name, a formatted export
 * time, a selection checkbox and an edit button that opens a rename dialog. The adapter reads two
 * parallel lists, names and timestamps, by the same index. The checked names live in the list held
 * by the HistoryFragmentCallbacks object, which every checkbox listener reads and changes. Taps on
 * the edit, cancel and rename buttons are recognised by passing their touch events to one
 * GestureDetector shared by all rows. A successful rename moves the file on disk, then updates the
 * name list, the selection and the row's views in place.
 */
package app.analysis;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import callbacks.HistoryFragmentCallbacks;

public class ExportedFilesAdapter extends RecyclerView.Adapter<ExportedFilesAdapter.ExportedFileHolder> {

    /**
     * Tag passed to FileLogger when showing or dismissing a dialog fails.
     */
    private final String logTag = "ExportedFilesListAdapter";
    /**
     * Names of the files, one per row; getItemCount uses its size, and a rename overwrites entries
     * in this same list object.
     */
    private ArrayList<String> fileNames = null;
    /**
     * Export times as millisecond timestamps, read at the same index as fileNames, so it needs at
     * least as many entries.
     */
    private ArrayList<Long> fileTimestamps = null;
    //listener for the selection
    private HistoryFragmentCallbacks selection = null;
    /**
     * Used for strings, toasts and dialogs, and cast to HistoryActivity to hide the keyboard, so
     * it has to be that activity.
     */
    private Context context = null;
    /**
     * One detector for every row and button; its result decides when a touch counts as a tap that
     * should act.
     */
    private GestureDetector gestureDetector;

    /**
     * Creates the adapter for the list of exported files.
     *
     * @param selectionCallbacks holder of the list of selected file names.
     */
    public ExportedFilesAdapter(HistoryFragmentCallbacks selectionCallbacks, Context context, ArrayList<String> fileNames, ArrayList<Long> fileTimestamps) {

        this.selection = selectionCallbacks;

        // The lists are kept as given, not copied, so changes made by the caller or by a rename
        // are seen on both sides.
        this.fileNames = fileNames;
        this.fileTimestamps = fileTimestamps;
        this.context = context;

        gestureDetector = new GestureDetector(context, new TapConsumingGestureListener());
    }

    @Override
    public void onBindViewHolder(ExportedFilesAdapter.ExportedFileHolder holder, int position) {

        // Binding reads both lists at the position, so a timestamp list shorter than the name list
        // throws here.
        holder.bind(this.fileNames.get(position), this.fileTimestamps.get(position));
    }

    @Override
    public ExportedFilesAdapter.ExportedFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated without attaching it to the parent, because RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exported_element, parent, false);

        return new ExportedFilesAdapter.ExportedFileHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.fileNames.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id, so ids follow positions rather than files.
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Every position reports its own view type, so RecyclerView only hands a recycled holder
        // back to a row at the same position.
        return position;
    }

    // holds the views of one exported file row
    public class ExportedFileHolder extends RecyclerView.ViewHolder {

        /**
         * Root of the row layout, searched again for the child views on each bind.
         */
        private View itemView = null;
        /**
         * Last bound name and time; the listeners read the current name from the view tags instead
         * of these fields.
         */
        private String fileName = "";
        private long timestamp;

        public ExportedFileHolder(View v) {
            super(v);
            this.itemView = v;
        }

        //bind an element and its callbacks
        public void bind(String name, long timestamp) {

            this.fileName = name;

            this.timestamp = timestamp;

            // populate the bindings
            final TextView titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            final TextView dateTextView = (TextView) itemView.findViewById(R.id.exportedDateTextView);
            final ImageButton editButton = (ImageButton) itemView.findViewById(R.id.editExportName);
            final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.exportedCheckBox);

            // Stays "-" if formatting throws, so the date line still shows.
            String dateString = "-";

            try {
                Date d = new Date(timestamp);
                // The pattern gives day, short month name, year and 24-hour time, in the default
                // locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                dateString = sdf.format(d);

            } catch (Exception e) {
                e.printStackTrace();
            }

            titleTextView.setText(name);
            dateTextView.setText(context.getString(R.string.exported_on) + " " + dateString);
            // The name is kept as a tag so the listeners read the current name, which a rename
            // later replaces.
            checkBox.setTag(name);


            editButton.setTag(name);

            //check if this file name is currently selected or not
            if (selection.getSelectedFiles().contains(name)) {
                // The tag already holds this row's name, so a listener left from an earlier bind
                // that fires on setChecked sees the selection already matching and changes
                // nothing.
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // keep the selection in sync with the checkbox
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {   // when checked, add the file name to the selection

                        // The contains check keeps a name from being added twice.
                        if (!selection.getSelectedFiles().contains(checkBox.getTag())) {
                            selection.getSelectedFiles().add(checkBox.getTag().toString());
                        }
                    } else { // when unchecked, remove the file name from the selection

                        if (selection.getSelectedFiles().contains(checkBox.getTag())) {
                            selection.getSelectedFiles().remove(checkBox.getTag());
                        }
                    }

                }
            });

            // a tap on the edit button opens the rename dialog
            editButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The button is tinted on press and cleared on release or cancel, while every
                    // event also goes to the gesture detector.
                    int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ((ImageButton) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    // Only an event the detector reports as handled opens the dialog.
                    if (gestureDetector.onTouchEvent(event)) {

                        final Dialog renameDialog = new Dialog(context);

                        renameDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                        renameDialog.setContentView(R.layout.rename_file_dialog);

                        final Button cancelButton = (Button) renameDialog.findViewById(R.id.cancelButton);
                        final Button renameButton = (Button) renameDialog.findViewById(R.id.renameButton);
                        final EditText fileNameEdit = (EditText) renameDialog.findViewById(R.id.newNameEditText);

                        // The field starts with the current name from the tag, extension included.
                        fileNameEdit.setText(editButton.getTag().toString());

                        cancelButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();

                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                // Cancel only hides the keyboard and dismisses; the file and the
                                // lists stay as they were.
                                if (gestureDetector.onTouchEvent(event)) {

                                    ((HistoryActivity) context).hideSoftKeyboard(cancelButton);

                                    if (renameDialog.isShowing()) {
                                        try {
                                            renameDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            FileLogger.logError(logTag, "Error dismissing Dialog");
                                        }
                                    }
                                }

                                return true;
                            }
                        });


                        renameButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();

                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    String newFileName = fileNameEdit.getText().toString();

                                    String fileExtension = "";

                                    // The extension is the text after the last dot of the current
                                    // name: for "run1.csv" the parts are "run1" and "csv", giving
                                    // ".csv"; a name with no dot gives an empty extension.
                                    String[] parts = editButton.getTag().toString().split("\\.");

                                    if (parts.length > 1) {
                                        fileExtension = "." + parts[parts.length - 1];
                                    }

                                    // Typed "run2" becomes "run2.csv", while "run2.csv" stays as
                                    // typed; with an empty extension endsWith is always true, so
                                    // nothing is appended.
                                    if (!newFileName.endsWith(fileExtension)) {
                                        newFileName = newFileName + fileExtension;
                                    }

                                    boolean allowRename = true;

                                    // check if the typed name is not empty
                                    if ("".equals(fileNameEdit.getText().toString())) {

                                        // The raw text is tested, not newFileName, so an empty
                                        // field is rejected even though the extension would have
                                        // been added to it.
                                        allowRename = false;

                                        Toast.makeText(context, R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();

                                    } else {

                                        // check if it is not an already used name
                                        if (fileNames.contains(newFileName)) {

                                            // The check runs against the names list, so typing the
                                            // current name unchanged is also reported as already
                                            // used.
                                            allowRename = false;
                                            Toast.makeText(context, R.string.sample_name_already_used, Toast.LENGTH_SHORT).show();

                                        } else {

                                            try {

                                                File oldFile;
                                                File newFile;

                                                // Both paths are built from the base directory and
                                                // the bare names, so a rename never moves the file
                                                // to another directory.
                                                oldFile = new File(AppConstants.baseDirectory + AppConstants.separator + editButton.getTag());
                                                newFile = new File(AppConstants.baseDirectory + AppConstants.separator + newFileName);

                                                // check if the file exist and the file directory exists
                                                boolean fileRenamed = false;

                                                // renameTo is only tried when the directory and the
                                                // old file exist; otherwise fileRenamed stays false
                                                // and the error toast is shown.
                                                if (oldFile.getParentFile().exists() && oldFile.exists()) {
                                                    fileRenamed = oldFile.renameTo(newFile);
                                                }

                                                // A false result leaves allowRename true, so the
                                                // dialog still closes after the error toast.
                                                if (!fileRenamed) {
                                                    Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // Updates the shared list in place so later
                                                    // duplicate checks see the new name. If the old name
                                                    // was checked, the selection now holds the new name.
                                                    int nameIndex = fileNames.indexOf(editButton.getTag());

                                                    // A name not found in the list is skipped rather
                                                    // than set at index -1.
                                                    if (nameIndex >= 0) {
                                                        fileNames.set(nameIndex, newFileName);
                                                    }
                                                    if (selection.getSelectedFiles().remove(editButton.getTag())) {
                                                        selection.getSelectedFiles().add(newFileName);
                                                    }
                                                    // The row's title and both tags change directly, so
                                                    // a second rename from this row starts from the new
                                                    // name; fileTimestamps is left as it was.
                                                    titleTextView.setText(newFileName);
                                                    checkBox.setTag(newFileName);
                                                    editButton.setTag(newFileName);

                                                    Toast.makeText(context, R.string.file_renamed, Toast.LENGTH_SHORT).show();

                                                }


                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // After an exception the dialog stays open, so
                                                // another name can be typed.
                                                allowRename = false;

                                                Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
                                            }


                                        }
                                    }


                                    //unless the name was rejected or an error was thrown, close the dialog
                                    if (allowRename) {

                                        ((HistoryActivity) context).hideSoftKeyboard(cancelButton);

                                        // The dialog is dismissed only while still showing, and a
                                        // failure is logged instead of thrown.
                                        if (renameDialog.isShowing()) {

                                            try {
                                                renameDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FileLogger.logError(logTag, "Error dismissing Dialog");
                                            }
                                        }


                                    }

                                }


                                return true;
                            }
                        });


                        //finally we show the dialog
                        renameDialog.setCancelable(false);

                        // Because the dialog is not cancelable, back presses and outside taps
                        // leave it open, and only the two buttons close it.
                        try {
                            renameDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();

                            FileLogger.logError(logTag, "Error showing AlertDialog.");
                        }
                    }


                    // Returning true consumes every touch on the edit button, including touches
                    // that opened no dialog.
                    return true;
                }
            });
        }
    }

}
