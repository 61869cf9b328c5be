package mic.app.gastosdiarios.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.ads.RewardedManager;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.models.ModelPhoto;

/**
 * This class manages up to three photo attachments taken from the camera or the gallery. It gates
 * capture behind a license or a rewarded ad and keeps new shots in a temp folder until
 * saveTempPhotos copies them to the pictures folder. It runs in fragment mode through registered
 * launchers, or in activity mode through the request codes below.
 */
public class CapturePhotos {

    /**
     * In activity mode, results arrive in the host activity under these codes. The host must route
     * them to attendImageFromCamera or attendImageFromGallery, because nothing in this class
     * receives them.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_GALLERY = 1002;
    public static final int REQUEST_PERMISSION_CAMERA = 1003;
    public static final int REQUEST_PERMISSION_GALLERY = 1004;

    private static final String TAG = "CAPTURE_PHOTOS";

    private final Context context;
    private final Activity activity;
    private final CustomDialog customDialog;
    private final FileManager fileManager;
    private final SharedPreferences preferences;
    private final PurchaseManager purchaseManager;
    private final Functions functions;

    private Fragment fragment;

    private LinearLayout layoutPhotos;
    private ImageView imagePhoto01, imagePhoto02, imagePhoto03;
    /**
     * Index into the rotation list of showDialogPhoto, kept in the range 0 to 3.
     */
    private int rotate = 0;

    private List<ModelPhoto> photos = new ArrayList<>();

    private ActivityResultLauncher<String> requestPermissionCamera;
    private ActivityResultLauncher<String> requestPermissionGallery;
    private ActivityResultLauncher<Intent> requestPhotoFromCamera;
    private ActivityResultLauncher<Intent> requestPhotoFromGallery;

    /**
     * Construtor de a classe CapturePhotos.
     *
     * @param context - O contexto da atividade chamadora.
     */
    public CapturePhotos(Context context) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.functions = new Functions(context);
        this.purchaseManager = new PurchaseManager(context);
        this.preferences = functions.getSharedPreferences();
    }

    /**
     * Construtor de a classe CapturePhotos.
     *
     * @param context  - O contexto da atividade chamadora.
     * @param fragment - O fragmento chamador.
     */
    public CapturePhotos(Context context, Fragment fragment) {
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.functions = new Functions(context);
        this.purchaseManager = new PurchaseManager(context);

        this.fragment = fragment;
        this.preferences = functions.getSharedPreferences();

        // Only this constructor registers the launchers. With the activity-only constructor they
        // stay null, which is why every launcher call sits behind a fragment != null check.
        setRequestPermissions();
    }

    /**
     * Limpa as imagens das vistas de imagem fornecidas, resetando o recurso de imagem e a escala de tipo.
     *
     * @param imageList Uma lista de vistas de imagem a serem limpas.
     */
    private void clear(List<ImageView> imageList) {
        for (ImageView imageView : imageList) {
            // Resource id 0 clears the drawable. The scale type is reset so the next image fills
            // its thumbnail.
            imageView.setImageResource(0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Copia um arquivo de origem para um arquivo de destino e atualiza a galeria se a cópia for bem-sucedida.
     *
     * @param source O arquivo de origem a ser copiado.
     * @param target O arquivo de destino para onde o arquivo está sendo copiado.
     * @return true se o arquivo for copiado com sucesso e a galeria for atualizada, false caso contrário.
     */
    private boolean copy(File source, File target) {

        Log.i(TAG, "source: " + source.exists());
        Log.i(TAG, "target: " + target.exists());

        // This never overwrites. An existing target or a missing source returns false without
        // copying. For gallery photos that false also stops the original from being deleted.
        if (source.exists() && !target.exists()) {
            if (fileManager.copyFile(source, target)) {
                // The result is the gallery update's result, so a copy that succeeds but cannot be
                // registered still reports false.
                return fileManager.updateGallery(target);
            } else {
                Toast.makeText(context, R.string.message_drive_09, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Can't copy file: " + source.getAbsolutePath());
            }
        }

        return false;
    }

    /**
     * Cria um objeto de File para uma imagem na pasta de imagens com o nome de arquivo fornecido.
     *
     * @param fileName O nome do arquivo da imagem.
     * @return O objeto File da imagem.
     */
    private File createFileImage(String fileName) {
        return new File(fileManager.getFolderPictures(), fileName);
    }

    /**
     * Cria um arquivo temporário JPG e armazena o nome na SharedPreferences.
     *
     * @return o objeto, de tipo File, do arquivo JPG temporário criado.
     */
    private File createTempJPG() {
        Log.i(TAG, "createTempJPG() ");
        File tempFile = new File(fileManager.getFolderTemporary(), createTimeStamp());
        // The camera result callback gets no file reference, so the temp name is persisted here
        // and read back by attendImageFromCamera. Any capture started after this overwrites the
        // stored name.
        preferences.edit().putString("file_image", tempFile.getName()).apply();
        return tempFile;
    }

    /**
     * Cria uma string de timestamp no formato yyyyMMdd_HHmmss + ".jpg".
     *
     * @return a string de timestamp.
     */
    @SuppressLint("SimpleDateFormat")
    private String createTimeStamp() {
        // The name has one-second resolution. The pattern yields 8 + 1 + 6 = 15 characters, plus
        // ".jpg" for 19.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    }

    /**
     * Deleta um arquivo de uma determinada URI através do ContentResolver.
     *
     * @param uri a URI do arquivo a ser excluído.
     */
    private void deleteFromGallery(Uri uri) {
        Log.i(TAG, "deleteFromGallery()");
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // On newer Android versions, deleting media owned by another app throws a
            // SecurityException subclass. The failure is recorded, and the original stays in the
            // gallery.
            contentResolver.delete(uri, null, null);
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Deleta um temporário de imagem com base no posicionamento da lista de photos.
     *
     * @param position o posicionamento da lista de photos a ser deletado.
     */
    private void deleteTempImage(int position) {
        String nameFile;
        ModelPhoto modelPhoto = photos.get(position);
        if (modelPhoto.getName() != null) {
            nameFile = modelPhoto.getName();
            File file = getTempJPG(nameFile);
            if (file.exists()) {
                file.delete();
            }
        }
        // The entry is removed even when it has no name or its temp file is gone. The position
        // must be valid.
        photos.remove(position);
    }

    /**
     * Retorna o objeto File correspondente à imagem JPG com o nome de arquivo especificado.
     *
     * @param fileName o nome do arquivo da imagem JPG.
     * @return o objeto File correspondente à imagem JPG com o nome de arquivo especificado.
     */
    private File getImageJPG(String fileName) {
        return new File(fileManager.getFolderPictures(), fileName);
    }

    /**
     * Retorna o nome do arquivo de uma Uri de imagem.
     *
     * @param uri Uri da imagem.
     * @return Nome do arquivo associado a Uri da imagem.
     */
    private String getName(Uri uri) {
        String result = null;
        String scheme = uri.getScheme();
        // For non-content schemes, such as file URIs, the name comes from the last path segment
        // below.
        if (scheme != null && scheme.equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            // When there is no slash, cut is -1 and the whole path is kept as the name.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Retorna o caminho do arquivo correspondente à Uri de uma imagem.
     *
     * @param uri Uri da imagem.
     * @return O caminho do arquivo correspondente à Uri da imagem.
     */
    private String getPathFromUri(Uri uri) {
        String filePath = "";
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = (cursor.getColumnIndexOrThrow(filePathColumn[0]));
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Retorna um objeto File temporário para o nome fornecido.
     *
     * @param fileName O nome do arquivo temporário.
     * @return Um objeto File temporário para o nome fornecido.
     */
    private File getTempJPG(String fileName) {
        return new File(fileManager.getFolderTemporary(), fileName);
    }

    /**
     * Verifica se o dispositivo possui uma câmera.
     *
     * @return true se a câmera estiver disponível, false caso contrário.
     */
    @SuppressLint("InlinedApi")
    private boolean hasCamera() {
        // FEATURE_CAMERA_ANY accepts a front, back or external camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Verifica se o aplicativo tem permissão para a permissão fornecida.
     *
     * @param permission A permissão a ser verificada.
     * @return true se a permissão for concedida, false caso contrário.
     */
    private boolean hasPermission(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Carrega a imagem de uma determinada ModelPhoto em um ImageView.
     * Se a imagem for obtida da galeria, carrega a imagem usando a Uri do ModelPhoto.
     * Se a imagem for obtida a partir da câmera, verifica se o arquivo correspondente existe na pasta de imagens temporárias
     * ou na pasta de imagens permanentes e carrega a imagem a partir de um desses locais.
     * Se nenhum dos arquivos existir, carrega uma imagem de espaço reservado.
     *
     * @param modelPhoto O objeto ModelPhoto contendo a imagem a ser carregada.
     * @param imageView  O ImageView em que a imagem será carregada.
     */
    private void load(ModelPhoto modelPhoto, ImageView imageView) {

        if (modelPhoto.isFromGallery()) {
            if (modelPhoto.getUri() != null) {
                Log.i(TAG, "uri: " + modelPhoto.getUri());
                imageView.setImageURI(modelPhoto.getUri());
            } else {
                Log.i(TAG, "uri is null");
            }
        } else {
            if (modelPhoto.getName() != null) {
                File fileTemp = getTempJPG(modelPhoto.getName());
                File fileImage = getImageJPG(modelPhoto.getName());

                // An unsaved camera shot exists only in the temp folder. After saving it exists in
                // both folders, and the temp copy is preferred.
                if (fileTemp.exists()) {
                    imageView.setImageURI(Uri.fromFile(fileTemp));
                    Log.i(TAG, "path: " + fileTemp.getPath());
                } else if (fileImage.exists()) {
                    imageView.setImageURI(Uri.fromFile(fileImage));
                    Log.i(TAG, "path: " + fileImage.getPath());
                } else {
                    // The placeholder appears only for camera photos whose file is gone. A gallery
                    // photo with a null URI leaves the view cleared.
                    imageView.setImageResource(R.drawable.image_not_found);
                    Log.i(TAG, "Not found: " + fileTemp.getPath());
                    Log.i(TAG, "Not found: " + fileImage.getPath());
                }
            } else {
                Log.i(TAG, "name is null");
            }
        }
    }

    /**
     * Requer as permissões da câmera do usuário para poder funcionar, sendo necessário estar na versão mínima do Android M, API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestCameraPermissions() {
        if (activity != null) {
            final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (fragment != null) {
                // A RequestPermission launcher takes exactly one permission, so only CAMERA is
                // asked for here. The activity branch asks for CAMERA and WRITE_EXTERNAL_STORAGE
                // together.
                requestPermissionCamera.launch(Manifest.permission.CAMERA);
            } else {
                activity.requestPermissions(permissions, REQUEST_PERMISSION_CAMERA);
            }
        }
    }

    /**
     * Requer as permissões da galeria do usuário para poder funcionar, sendo necessário estar na versão mínima do Android M, API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestGalleryPermissions() {
        if (activity != null) {
            final String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (fragment != null) {
                requestPermissionGallery.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                activity.requestPermissions(permissions, REQUEST_PERMISSION_GALLERY);
            }
        }
    }

    /**
     * Configura os Launchers das permissões da câmera e da galeria e dos resultados da captura e da seleção de fotos.
     */
    private void setRequestPermissions() {

        // registerForActivityResult must run while the fragment is still being created;
        // registering later throws IllegalStateException. So this object has to be built during
        // fragment initialization, such as a field initializer or onCreate.
        requestPermissionCamera = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        dispatchIntentCamera();
                    } else {
                        customDialog.showDialogPermission(CustomDialog.PERMISSION_CAMERA);
                    }
                });

        requestPermissionGallery = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        dispatchIntentGallery();
                    } else {
                        customDialog.showDialogPermission(CustomDialog.PERMISSION_GALLERY);
                    }
                });

        requestPhotoFromCamera = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only the result code is checked, because the image is written to the
                    // EXTRA_OUTPUT file rather than returned in the result data.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        attendImageFromCamera();
                    }
                });

        requestPhotoFromGallery = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A gallery pick carries its URI in the result data, so a missing Intent is
                    // ignored.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        attendImageFromGallery(result.getData());
                    }
                });
    }

    /**
     * Essa função é responsável por mostrar uma caixa de diálogo informando que é necessária uma licença,
     * oferecendo a compra da licença ou assistir a um anúncio premiado.
     *
     * @param requestCode     o código de solicitação que indica se a foto foi selecionada da câmera ou da galeria.
     */
    private void showDialogLicenseRequired(int requestCode) {

        final Dialog customDialog01 = customDialog.buildDialog(R.layout.dialog_license_require, false);

        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);

        TextView buttonTryPro = customDialog.setTextAccent(R.id.textBenefits);
        TextView buttonWatchVideo = customDialog.setTextDialog(R.id.textWatchVideo);

        buttonWatchVideo.setText(R.string.message_progress_07);
        // The watch-video button starts disabled with a progress text. It is handed to
        // RewardedManager together with the benefits text color.
        buttonWatchVideo.setEnabled(false);

        // Configura e carrega o anúncio premiado.

        RewardedManager rewardedManager = new RewardedManager(context, rewarded -> {
            // A reward skips the license check for this one request and goes straight to the
            // permission step.
            if (rewarded) {
                if (requestCode == CapturePhotos.REQUEST_CAMERA) {
                    verifyCameraPermissions();
                }
                if (requestCode == CapturePhotos.REQUEST_GALLERY) {
                    verifyGalleryPermissions();
                }
            } else {
                customDialog.createDialog(R.string.rewarded_not_seen_2, "", R.layout.dialog_information);
            }
        });

        rewardedManager.requestRewardedAd(R.string.id_rewarded_take_photo, buttonWatchVideo, buttonTryPro.getCurrentTextColor());

        // Configura o clique no texto de benefícios, que abre a compra da licença.

        buttonTryPro.setOnClickListener(v -> {
            // Dismissing first prevents the dialog from leaking its window when the purchase
            // screen opens.
            customDialog01.dismiss();
            activity.startActivity(new Intent(context, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        // Associa o botão de exibir o anúncio premiado à classe "RewardedManager".

        buttonWatchVideo.setOnClickListener(view -> {
            // The dialog closes before the ad is shown, so the reward callback runs with no dialog
            // on screen.
            customDialog01.dismiss();
            rewardedManager.showRewardedAd();
        });

        // Configura o clique no botão "fechar ou cancelar".

        Button close = customDialog.setButtonDialog(R.id.buttonClose);

        close.setOnClickListener(v -> customDialog01.dismiss());
    }

    /**
     * Verifica se o aplicativo tem permissão para usar a câmera
     * e o armazenamento externo. Se a permissão for concedida,
     * a intent para a câmera será chamada. Caso contrário,
     * solicita as permissões necessárias para usar a câmera e o armazenamento.
     */
    private void verifyCameraPermissions() {
        // Below API 23, permissions are granted at install time, so the intent is dispatched
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermissionCamera = hasPermission(Manifest.permission.CAMERA);
            boolean hasPermissionWrite = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions are required. If either is missing, both are requested again.
            if (hasPermissionCamera && hasPermissionWrite) {
                dispatchIntentCamera();
            } else {
                requestCameraPermissions();
            }
        } else {
            dispatchIntentCamera();
        }
    }

    /**
     * Verifica as permissões necessárias para acessar a galeria.
     * Se as permissões forem concedidas, dispara a intent para a galeria.
     * Caso contrário, solicita as permissões necessárias.
     */
    private void verifyGalleryPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermissionRead = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean hasPermissionWrite = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermissionRead && hasPermissionWrite) {
                dispatchIntentGallery();
            } else {
                requestGalleryPermissions();
            }
        } else {
            dispatchIntentGallery();
        }
    }

    /**
     * Processa a imagem capturada pela câmera e adiciona ao vetor de fotos.
     */
    public void attendImageFromCamera() {
        Log.i(TAG, "attendImageFromCamera()");
        // This relies on createTempJPG having stored a name before the camera was launched. A null
        // name reaches getTempJPG unchanged.
        String name = preferences.getString("file_image", null);
        Uri uri = Uri.fromFile(getTempJPG(name));
        photos.add(new ModelPhoto(name, uri));
        loadPhotos();
    }

    /**
     * Processa a imagem selecionada na galeria e adiciona ao vetor de fotos.
     *
     * @param data os dados da intenção de seleção de imagem.
     */
    public void attendImageFromGallery(Intent data) {
        Log.i(TAG, "attendImageFromGallery()");
        Uri pickedImage = data.getData();
        if (pickedImage != null) {
            String filename = getName(pickedImage);
            Log.i(TAG, filename);
            // A gallery photo shows its display name until saveTempPhotos renames it to this
            // timestamp.
            photos.add(new ModelPhoto(filename, pickedImage, createTimeStamp()));
        }
        // This runs even when nothing was added, so the thumbnails are redrawn in every case.
        loadPhotos();
    }

    /**
     * Esta função é responsável por limpar a lista de fotos atual e ocultar o layout de fotos.
     * Além disso, ela chama o método "clear()" passando uma lista de imagens que serão limpas.
     */
    public void clearPhotos() {
        // setLayoutPhotos and setImageViews must have been called before this. Clearing an empty
        // list is harmless.
        photos.clear();
        layoutPhotos.setVisibility(View.GONE);
        clear(Arrays.asList(imagePhoto01, imagePhoto02, imagePhoto03));
    }

    /**
     * Essa função é responsável por iniciar a intenção de capturar uma imagem com a câmera do dispositivo.
     * Ela cria um arquivo temporário para armazenar a imagem, e seta este arquivo como a URI de destino da câmera.
     */
    public void dispatchIntentCamera() {
        Log.i(TAG, "dispatchIntentCamera()");
        if (activity != null) {
            // Uma política de VM vazia permite passar URIs do tipo file:// para outros aplicativos.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // The freshly built policy replaces the whole VM policy for the process and stays in
            // effect after this call.
            StrictMode.setVmPolicy(builder.build());

            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // With no camera app installed, nothing happens. createTempJPG runs only after this
            // check, so no name is stored in that case.
            if (intentCamera.resolveActivity(context.getPackageManager()) != null) {
                Uri uri = Uri.fromFile(createTempJPG());
                Log.i(TAG, "Uri: " + uri);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                if (fragment != null) {
                    requestPhotoFromCamera.launch(intentCamera);
                } else {
                    activity.startActivityForResult(intentCamera, REQUEST_CAMERA);
                }
            }
        }
    }

    /**
     * Essa função é responsável por iniciar a intenção de selecionar uma imagem da galeria do dispositivo.
     * Com um fragmento, usa o Launcher registrado; caso contrário, exibe um seletor de aplicativos
     * através de "startActivityForResult()".
     */
    public void dispatchIntentGallery() {
        Log.i(TAG, "dispatchIntentGallery()");
        if (activity != null) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent intentPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The chooser title is used only in activity mode.
            String message = context.getString(R.string.choose_option);
            if (fragment != null) {
                requestPhotoFromGallery.launch(intentPick);
            } else {
                // Only activity mode wraps the pick in a chooser. The fragment launcher sends the
                // pick intent as is.
                activity.startActivityForResult(Intent.createChooser(intentPick, message), REQUEST_GALLERY);
            }
        }
    }

    /**
     * Esta função retorna uma string contendo os nomes de todos os objetos de foto armazenados na lista photos.
     *
     * @return Uma string contendo os nomes dos objetos de foto armazenados na lista photos.
     */
    public String getPhotoNames() {
        Log.i(TAG, "getPhotoNames()");
        List<String> names = new ArrayList<>();
        for (ModelPhoto item : photos) {
            // Names are added as stored, so a null name is passed on to listToString unchanged.
            names.add(item.getName());
            Log.i(TAG, item.getName());
        }
        return functions.listToString(names);
    }

    /**
     * Carrega as imagens de fotos nos ImageViews existentes.
     * Se a lista de fotos estiver vazia, oculta o layout de fotos. Caso contrário, exibe-o.
     */
    public void loadPhotos() {
        Log.i(TAG, "loadPhotos()");
        int position = 0;

        // setImageViews must have been called first. Only the first three photos can be shown,
        // which matches the limit of three in the take methods.
        List<ImageView> imageViewList = Arrays.asList(imagePhoto01, imagePhoto02, imagePhoto03);

        clear(imageViewList);

        while (position < imageViewList.size()) {
            imageViewList.get(position).setVisibility(View.GONE);
            // This means position < photos.size(). Views without a photo stay hidden.
            if (photos.size() >= position + 1) {
                load(photos.get(position), imageViewList.get(position));
                imageViewList.get(position).setVisibility(View.VISIBLE);
            }
            position++;
        }

        if (photos.isEmpty()) {
            layoutPhotos.setVisibility(View.GONE);
        } else {
            layoutPhotos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Essa função salva as fotos temporárias, copiando-as para a pasta de fotos da aplicação.
     * Ela verifica se a foto está vindo da galeria ou da pasta temporária e executa a operação correspondente.
     */
    public void saveTempPhotos() {
        Log.i(TAG, "saveTempPhotos()");
        for (int i = 0; i < photos.size(); i++) {
            ModelPhoto modelPhoto = photos.get(i);
            if (modelPhoto.isFromGallery()) {
                // As fotos da galeria recebem um nome no padrão "timeStamp".
                modelPhoto.setName(modelPhoto.getTimeStamp());

                try {
                    String path = getPathFromUri(modelPhoto.getUri());
                    // getPathFromUri can return null when the DATA column is empty. This turns
                    // that case into the NullPointerException handled below, and the loop moves on
                    // to the next photo.
                    Objects.requireNonNull(path);
                    // obtemos o endereço a partir da Uri
                    File source = new File(path);

                    // O arquivo será copiado para a pasta da aplicação com um nome padronizado.
                    File target = createFileImage(modelPhoto.getName());

                    // Verifica se a imagem já está na pasta da aplicação.
                    if (Objects.equals(source.getParentFile(), target.getParentFile())) {
                        Log.i(TAG, "The file is already in the application folder, it is not necessary to copy again.");
                        modelPhoto.setName(source.getName());
                    }
                    // Copie o arquivo somente se ele não estiver na pasta da aplicação.
                    else {
                        Log.i(TAG, "The file will be copied to the application folder.");
                        // Se o arquivo for copiado com sucesso, exclua o arquivo da galeria de imagens do dispositivo.
                        if (copy(source, target)) {
                            // The original is removed only after both the copy and the gallery
                            // update succeed, so a failed save never loses the picture.
                            deleteFromGallery(modelPhoto.getUri());
                        }
                    }
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(context, "error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "error: " + e.getMessage());
                }
            } else {
                // Camera shots keep their temp name in the pictures folder. The temp file itself
                // is not removed here.
                File source = getTempJPG(modelPhoto.getName());
                File target = createFileImage(source.getName());
                copy(source, target);
            }
        }
    }

    /**
     * Definir os ImageViews para a foto da lista.
     *
     * @param imagePhoto01 A primeira ImageView da lista de fotos.
     * @param imagePhoto02 A segunda ImageView da lista de fotos.
     * @param imagePhoto03 A terceira ImageView da lista de fotos.
     */
    public void setImageViews(ImageView imagePhoto01, ImageView imagePhoto02, ImageView imagePhoto03) {
        this.imagePhoto01 = imagePhoto01;
        this.imagePhoto02 = imagePhoto02;
        this.imagePhoto03 = imagePhoto03;
    }

    /**
     * Define o layout para as fotos da lista.
     *
     * @param layoutPhotos o layout para as fotos da lista.
     */
    public void setLayoutPhotos(LinearLayout layoutPhotos) {
        this.layoutPhotos = layoutPhotos;
    }

    /**
     * Define a lista de fotos atual para a lista especificada de objetos ModelPhoto.
     *
     * @param photos a nova lista de fotos atual.
     */
    public void setPhotos(List<ModelPhoto> photos) {
        // This keeps the caller's list reference, so later add and remove calls change that list
        // directly.
        this.photos = photos;
    }

    /**
     * Essa função é responsável por exibir uma caixa de diálogo para a foto selecionada.
     * A caixa de diálogo mostra o nome do arquivo, a imagem e botões para girar, excluir e fechar a imagem.
     *
     * @param position o posicionamento, de modo integer, da foto na lista.
     */
    public void showDialogPhoto(int position) {
        // An out-of-range position is ignored and no dialog is shown.
        if (position >= 0 && position < photos.size()) {
            ModelPhoto selectedPhoto = photos.get(position);

            String displayName = selectedPhoto.getName();

            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_view_photo, true);

            //Atribui nome do arquivo
            customDialog.setTextDialog(R.id.textFileName).setText(displayName);

            final Window window = dialog.getWindow();
            View view = Objects.requireNonNull(window).getDecorView().findViewById(android.R.id.content);
            Theme theme = new Theme(context, view);

            //Configura a cor do ícone de girar a imagem

            ImageButton buttonRotate = dialog.findViewById(R.id.imageRotate);
            theme.changeDrawableColor(buttonRotate, theme.getTextColor());

            final PhotoView imagePhoto = dialog.findViewById(R.id.imagePhoto);

            //Configura os botões

            Button btnDelete = customDialog.setButtonDialog(R.id.buttonDelete);
            Button btnClose = customDialog.setButtonDialog(R.id.buttonClose);

            // The index maps to 0, 90, 180 and -90 degrees, where -90 is the same as 270.
            final List<Integer> rotations = new ArrayList<>(Arrays.asList(0, 90, 180, -90));
            rotate = 0;

            //Configura o giro da imagem

            buttonRotate.setOnClickListener(v -> {
                // This cycles 0, 1, 2, 3, then back to 0. The index starts at 0 in each dialog.
                rotate = rotate >= 3 ? 0 : rotate + 1;
                Log.i(TAG, "rotate: " + rotate);
                imagePhoto.setRotationTo(rotations.get(rotate));
            });

            //Carrega a imagem selecionada

            imagePhoto.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {

                            // The listener removes itself, so the image is loaded once rather than
                            // on every frame.
                            ViewTreeObserver observer = imagePhoto.getViewTreeObserver();
                            if (observer.isAlive()) {
                                observer.removeOnPreDrawListener(this);
                            }

                            // By the pre-draw pass the PhotoView has been measured and laid out.
                            // Returning false cancels only this pass, and setImageURI schedules
                            // another draw.
                            load(photos.get(position), imagePhoto);

                            return false;
                        }
                    });

            //Excluir foto da imagem da lista.

            btnDelete.setOnClickListener(v -> {
                // Only the temp copy is deleted. A file already saved in the pictures folder is
                // left in place.
                deleteTempImage(position);
                loadPhotos();
                dialog.dismiss();
            });

            //Fecha caixa de diálogo.

            btnClose.setOnClickListener(v -> dialog.dismiss());

        }
    }

    /**
     * Essa função é responsável por abrir a câmera para tirar uma foto.
     * Ela verifica se o dispositivo possui uma câmera e se o usuário possui uma licença de compra.
     * Se a limitação de número máximo de fotos for atingida, exibe uma caixa de diálogo informativa.
     */
    public void takePhotoFromCamera() {
        Log.i(TAG, "takePhotoFromCamera()");
        // Verifica se o dispositivo possui uma câmera.
        if (!hasCamera()) {
            customDialog.createDialog(R.string.message_information_15, "", R.layout.dialog_information);
            return;
        }
        // Verifica se o usuário possui uma licença de compra.
        if (!purchaseManager.isLicensed()) {
            showDialogLicenseRequired(CapturePhotos.REQUEST_CAMERA);
            return;
        }
        // Verifica se o número máximo de fotos foi atingido.
        if (photos.size() >= 3) {
            customDialog.createDialog(R.string.message_information_16, "", R.layout.dialog_information);
            return;
        }
        verifyCameraPermissions();
    }

    /**
     * Essa função é responsável por abrir a galeria do dispositivo para selecionar uma foto.
     * Ela verifica se o usuário possui uma licença de compra e se o número máximo de fotos foi atingido.
     * Se a limitação de número máximo de fotos for atingida, exibe uma caixa de diálogo informativa.
     */
    public void takePhotoFromGallery() {
        Log.i(TAG, "takePhotoFromGallery()");

        // Verifica se o usuário possui uma licença de compra.
        if (!purchaseManager.isLicensed()) {
            showDialogLicenseRequired(CapturePhotos.REQUEST_GALLERY);
            return;
        }
        // Verifica se o número máximo de fotos foi atingido.
        if (photos.size() >= 3) {
            customDialog.createDialog(R.string.message_information_16, "", R.layout.dialog_information);
            return;
        }

        verifyGalleryPermissions();
    }
}
