/*
 * Static helpers that draw a laid-out View into a Bitmap, write bitmaps to external storage as
 * JPEG or PNG, and pass files to other apps through ACTION_SEND intents, or set a bitmap as the
 * wallpaper. The four-argument saveScreenshot is the fullest path: it checks the write permission,
 * draws the view, makes sure the folder exists, writes a date-stamped JPEG and opens a share
 * chooser on it. File names carry only the day, so saving twice on one day with the same names
 * reuses one path.
 */
package com.ralrizo.happycards2018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShareUtils {

    /**
     * Request code passed to requestPermissions; the permission result reaches the activity's
     * onRequestPermissionsResult tagged with this value.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Starts an ACTION_SEND with the subject string and the given body text, attaching the file as
     * a file Uri only when myFile is not null.
     */
    public static void sendMail(Context context, File myFile, String testo)
    {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, testo);
        if (myFile!=null){
            Uri u1 = Uri.fromFile(myFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, u1);
        }
        sendIntent.setType("text/html");

        context.startActivity(sendIntent);
    }

    /**
     * Draws the view into a bitmap, writes it as a full-quality JPEG under a folder of external
     * storage and opens a share chooser on that file, without any permission check.
     */
    public static void saveScreenshot(Activity activity, int viewToSaveId, String folder)
    {
        // The view must already be measured: Bitmap.createBitmap throws IllegalArgumentException
        // for a width or height of 0.
        View myView = activity.findViewById(viewToSaveId);
        //create a bitmap with the result of your view
        Bitmap bmp = Bitmap.createBitmap(myView.getMeasuredWidth(), myView
                .getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        myView.draw(canvas);

        //create the folder on the root of the external storage.
        File root =  Environment.getExternalStorageDirectory();
        try{
            File newdir = new File(root.getAbsolutePath() + "/"+folder);
            // mkdir creates only the last path level and returns false if it already exists, which
            // is ignored here.
            newdir.mkdir();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // format date as a string
        Calendar cal = Calendar.getInstance();
        // Day-level stamp in month-day-year order, so two saves on the same day overwrite the same
        // file.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        String TimeStampDB = sdf.format(cal.getTime());

        try {
            //take a jpg  fileFormat
            FileOutputStream out = new FileOutputStream(root.getAbsolutePath() + "/"+folder+"/brainback"+TimeStampDB+".jpg");

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();
        }catch(Exception e) {e.printStackTrace();}


        //share the image you just captured
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.email_subject));
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(root.getAbsolutePath() + "/"+folder+"/brainback"+TimeStampDB+".jpg")));
        // The chooser is opened even when writing the file failed above, because that exception is
        // only printed.
        activity.startActivity(Intent.createChooser(share, "Share Image"));
    }


    private void sendMailDreamHunter(Context context, File myFile)
    {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, R.string.email_subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_DONT_KILL_APP, true);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, R.string.email_subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, R.string.email_subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_TITLE, R.string.email_subject);
        Uri u1 = Uri.fromFile(myFile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, u1);
        sendIntent.setType("text/html");

        context.startActivity(sendIntent);
    }

    /**
     * Public form of the view-to-bitmap step; the view needs a non-zero measured size, and what it
     * draws is captured at that size.
     */
    public static Bitmap getScrShotBitmap(Activity activity, int viewToSaveId)
    {
        View myView = activity.findViewById(viewToSaveId);
        Bitmap bmp = Bitmap.createBitmap(myView.getMeasuredWidth(), myView
                .getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        myView.draw(canvas);
        return bmp;
    }

    /**
     * Same drawing step as getScrShotBitmap, with a log line first; used by the four-argument
     * saveScreenshot.
     */
    private static Bitmap getBmpFromScreen(Activity activity, int viewToSaveId){
        Log.v("ShareUtil", "sto stampando la view");
        View myView = activity.findViewById(viewToSaveId);
        //create a bitmap with the result of your view
        Bitmap bmp = Bitmap.createBitmap(myView.getMeasuredWidth(), myView
                .getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        myView.draw(canvas);
        return bmp;
    }

    //per creare una stringa da usare per il timestamp
    private static String createTimestamp() {
        Calendar cal = Calendar.getInstance();
        // Same month-day-year pattern as above, formatted with the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        String timeStampDB = sdf.format(cal.getTime());
        return timeStampDB;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 to the given path; an IOException is passed up to
     * the caller.
     */
    private static void createJpg( Bitmap bmp, String completePath) throws IOException {
        FileOutputStream out = null;
        Log.v("ShareUtils", "Creating file in " +completePath);
        out = new FileOutputStream(completePath);
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.flush();
        out.close();
    }

    /**
     * Returns true when the folder under external storage already exists or mkdirs created it,
     * including any missing parent folders; false only when creation failed. A RuntimeException is
     * logged and rethrown.
     */
    private static boolean createDirectory(String foldername)  throws RuntimeException
    {
        File root =  Environment.getExternalStorageDirectory();
        File newdir;
        boolean success=true;
        try{
            newdir = new File(root.getAbsolutePath() + "/"+foldername);
            if (!newdir.exists()) {
                Log.v("ShareUtils", "vorrei creare la directory " + root.getAbsolutePath() + "/" + foldername);
                success = newdir.mkdirs();
            }
            return success;

        }catch(RuntimeException ex){
            Log.v("ShareUtils", "Impossibile creare la directory: "+ex.getMessage());
            throw ex;
        }
    }

    /**
     * Does nothing but request the permission when write access is not yet granted, so the caller
     * has to call again after the user accepts.
     */
    public static void saveScreenshot(Activity activity, int viewToSaveId, String folder, String basefilename) {

        boolean alreadyHasPermission = checkWriteStoragePermission(activity);
        if (alreadyHasPermission){

            File root = Environment.getExternalStorageDirectory();
            Bitmap bmp = getBmpFromScreen(activity, viewToSaveId);
            String timeStampDB = createTimestamp();
            String completePath="";

            //prova a salvare il file nella cartella indicata, creandola se non esiste
            try {
                if (createDirectory(folder)) {
                    // The final path is storage root, folder, then basefilename directly followed
                    // by the date stamp and .jpg.
                    completePath = root.getAbsolutePath() + "/" + folder+"/"+basefilename+timeStampDB + ".jpg";
                    createJpg(bmp, completePath);
                    // Sharing starts only after the JPEG was written, since createJpg throws
                    // before it on failure.
                    shareImage(activity, completePath);
                }else{
                    Log.v("ShareUtil", "Impossibile creare la directory");
                }
            } catch (Exception e) {
                // Any failure in the folder, file or share steps is logged here and not reported
                // to the caller.
                Log.e("ShareUtils", "errore nella creazione del file:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the system chooser for an image/jpeg ACTION_SEND holding a file Uri of the given path.
     */
    private static void shareImage(Activity activity, String fullpath) {
        //share the image you just captured
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fullpath)));
        activity.startActivity(Intent.createChooser(share, "Share Image"));
    }

    public static void SetAsBackground(Bitmap bitmap, Context context, String filename, String folder)
    {
        try {
            // folder and filename are joined with no separator, so folder must end with a slash.
            String filepath = folder + filename;
            File file = new File(filepath);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            // The wallpaper is set from the bitmap in memory, not from the file just written; any
            // failure in either step is only printed.
            context.setWallpaper(bitmap);
            Toast.makeText(context, "Wallpaper has been set", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the permission state at the time of the call; when it is false, the system request
     * dialog opens asynchronously and the return value does not reflect the user's answer.
     */
    public static boolean checkWriteStoragePermission(Activity activity){
        boolean hasPermission=false;

        hasPermission = ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!hasPermission){
            Log.v("ShareUtils", "L'utente non ha accettato esplicitamente i permessi per scrivere");
            ActivityCompat.requestPermissions(activity,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            Log.v("ShareUtils", "L'utente  ha accettato esplicitamente i permessi per scrivere");
        }
        return hasPermission;
    }

    /**
     * Writes the bitmap as PNG to the given path; the finally block closes the stream whether or
     * not compress succeeded, and errors are only printed.
     */
    public static void savePng(String filename, Bitmap bmp){
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
