/*
 * Builds spreadsheet rows from a movements cursor or from prepared report lists, writes them to
 * the documents folder as an HTML table saved with an .xls name or as quoted CSV, and hands the
 * file to the chooser or to Dropbox. Each public setFile method fills an Excel list and a CSV list
 * that start with the same header row, then calls showOptions. The picked dialog row decides which
 * file is written and where it goes. Writing happens only after a choice is made, so nothing is
 * saved if the dialog is cancelled.
 */
package mic.app.gastosdiarios.files;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;

/**
 * Exports rows to the documents folder as an Excel sheet (an HTML table saved as .xls) or as
 * CSV, then shares the file with another app or uploads it to Dropbox.
 */
public class FileShare {

    private static final String TAG = "FILE_SHARE";
    /**
     * These indexes must match the order of the items built in showOptions; the Dropbox item is
     * index 2 and has no constant.
     */
    private static final int OPTION_EXCEL = 0;
    private static final int OPTION_CSV = 1;
    private final Context context;
    private final Functions functions;

    public FileShare(Context context) {
        this.context = context;
        functions = new Functions(context);
    }

    public void setFileExcelFromMovementList(Cursor cursor) {
        Database database = new Database(context);
        Currency currency = new Currency(context);
        List<String[]> excel = new ArrayList<>();
        List<String[]> csv = new ArrayList<>();
        String[] header = context.getResources().getStringArray(R.array.utils_columns_movements);
        excel.add(header);
        csv.add(header);
        // An empty cursor still leads to a dialog, and the file then holds only the header row.
        if (cursor.moveToFirst()) {
            do {
                double amount = database.getDouble(cursor, "amount");
                boolean negative = database.getString(cursor, "sign").equals("-");
                // Index 5 is left blank here so that the Excel row and the CSV row can each fill
                // the amount their own way after the clone.
                String[] row = {functions.getDateToDisplay(database.getString(cursor, "date")),
                        functions.getTimeToDisplay(database.getString(cursor, "time")),
                        database.getString(cursor, "account"), database.getString(cursor, "category"),
                        database.getString(cursor, "detail"), "", database.getString(cursor, "iso_code")};
                // Cloning before filling index 5 keeps the two rows separate for that cell; for
                // example, with sign "-" and amount 12.5, Excel gets roundDouble(-12.5) while CSV
                // gets "-" followed by currency.format(12.5).
                String[] rowCsv = row.clone();
                row[5] = functions.roundDouble(negative ? -amount : amount);
                rowCsv[5] = (negative ? "-" : "") + currency.format(amount);
                excel.add(row);
                csv.add(rowCsv);
            } while (cursor.moveToNext());
        }
        showOptions(context.getString(R.string.title_movement_list), excel, csv);
    }

    /**
     * The period argument is not read here; only listExport feeds the Excel rows, while listCsv is
     * passed through with the header added.
     */
    public void setFileExcelFromReportByDate(String sheet, int period, List<String[]> listCsv, List<ModelExport> listExport) {
        List<String[]> excel = new ArrayList<>();
        String[] header = context.getResources().getStringArray(R.array.utils_columns_report_by_date);
        excel.add(header);
        for (ModelExport item : listExport) {
            excel.add(new String[]{String.valueOf(item.getNumber()), item.getConcept(),
                    functions.roundDouble(item.getIncome()), functions.roundDouble(item.getExpense()), item.getDetail()});
        }
        showOptions(sheet, excel, withHeader(header, listCsv));
    }

    public void setFileExcelFromReportByCategory(String sheet, List<String[]> listCsv, List<ModelExport> listExport) {
        List<String[]> excel = new ArrayList<>();
        String[] header = context.getResources().getStringArray(R.array.utils_columns_report_by_category);
        excel.add(header);
        for (ModelExport item : listExport) {
            excel.add(new String[]{String.valueOf(item.getNumber()), item.getConcept(), functions.roundDouble(item.getAmount())});
        }
        showOptions(sheet, excel, withHeader(header, listCsv));
    }

    /**
     * Builds a new list so the caller's rows are not changed when the header is put first.
     */
    private List<String[]> withHeader(String[] header, List<String[]> rows) {
        List<String[]> list = new ArrayList<>();
        list.add(header);
        list.addAll(rows);
        return list;
    }

    private void showOptions(String name, List<String[]> excel, List<String[]> csv) {
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelImageText> list = new ArrayList<>(Arrays.asList(
                new ModelImageText(R.drawable.utils_file_xls, R.string.utils_excel),
                new ModelImageText(R.drawable.utils_file_csv, R.string.utils_csv),
                new ModelImageText(R.drawable.dropbox_medium, R.string.dropbox)));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, false));
        // The dialog is closed before the file is written. Any position other than CSV writes the
        // Excel file, so the Dropbox item uploads the .xls version.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            File file = position == OPTION_CSV ? writeCsv(name, csv) : writeExcel(name, excel);
            // A null file means write() caught an IOException, and the user only sees a short
            // toast.
            if (file == null) {
                Toast.makeText(context, R.string.message_error_try_again, Toast.LENGTH_SHORT).show();
            } else if (position == OPTION_EXCEL || position == OPTION_CSV) {
                share(file, position == OPTION_CSV ? "text/csv" : "application/vnd.ms-excel");
            } else {
                new DropboxV2(context).startUploadFile(file);
            }
        });
    }

    /**
     * "&" is replaced first; otherwise the "&" inside "&lt;" and "&gt;" would be escaped again,
     * turning "<" into "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private File writeExcel(String name, List<String[]> rows) {
        StringBuilder builder = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table>\n");
        for (int i = 0; i < rows.size(); i++) {
            // The first row is the header, so its cells become th and every later row uses td.
            String cell = i == 0 ? "th" : "td";
            builder.append("<tr>");
            for (String value : rows.get(i)) {
                builder.append('<').append(cell).append('>').append(escapeHtml(value)).append("</").append(cell).append('>');
            }
            builder.append("</tr>\n");
        }
        builder.append("</table></body></html>\n");
        return write(name + ".xls", builder.toString());
    }

    private File writeCsv(String name, List<String[]> rows) {
        StringBuilder builder = new StringBuilder();
        for (String[] row : rows) {
            List<String> cells = new ArrayList<>();
            for (String value : row) {
                // Each cell is always quoted and inner quotes are doubled, so a value such as a"b
                // becomes "a""b", and commas or line breaks stay inside one field.
                cells.add("\"" + value.replace("\"", "\"\"") + "\"");
            }
            // Rows end with CRLF, the line ending used by the CSV standard.
            builder.append(TextUtils.join(",", cells)).append("\r\n");
        }
        return write(name + ".csv", builder.toString());
    }

    private File write(String fileName, String content) {
        // Characters not allowed in file names on common systems are turned into underscores; for
        // example, "Report: May/June.xls" becomes "Report_ May_June.xls". A file with the same
        // name is overwritten, because FileOutputStream is opened without append.
        File file = new File(new FileManager(context).getFolderDocuments(), fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
        // Try-with-resources closes the writer on both success and failure. The file is returned
        // only after the whole text has been written.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "write(): " + e.getMessage());
            return null;
        }
    }

    private void share(File file, String mimeType) {
        // As in CapturePhotos, an empty VM policy lets a file:// address go to another app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The file name is also sent as the subject, for apps such as mail clients that show one.
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // The chooser is titled with the app name, so the user always picks the target app rather
        // than a default one being used.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }
}
