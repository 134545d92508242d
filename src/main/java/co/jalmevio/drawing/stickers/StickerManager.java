/*
 * Registers sticker packs from the app's assets and tracks which ones the user owns through in-app
 * billing. setup builds the single shared instance, registers each pack folder under a product
 * name and starts the billing helper. When setup succeeds it queries the inventory, stores the
 * owned names in shared preferences and sends a local broadcast. isPackOwned and
 * getOwnedStickerPack read that stored set, while StickerPack decodes icons, stickers and
 * thumbnails on demand.
 */
package co.jalmevio.drawing.stickers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import co.jalmevio.inapp.IabHelper;
import co.jalmevio.inapp.IabResult;
import co.jalmevio.inapp.Inventory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keep track of stickers
 */
public class StickerManager {

    private static final String TAG = "StickerManager";

    /**
     * Set only by setup, so getInstance returns null until setup has run.
     */
    static StickerManager Instance;
    private static final String PACK_ICON_NAME = "pack_icon.png";

    /**
     * Decoded icons and thumbnails are marked as 480 dpi, and a BitmapDrawable built with the
     * context's Resources scales its reported size to the screen: a 300 px wide thumbnail reports
     * 150 px on a 240 dpi display.
     */
    private static final int PACK_DENSITY = 480;

    /**
     * One sticker folder, read through the AssetManager when assets is set and from the file
     * system otherwise. stickerPaths and thumbnailPaths hold bare file names paired by position,
     * so index i selects both a sticker and its thumbnail.
     */
    public static class StickerPack {
        AssetManager assets = null;
        String name, rootFolder, imageFolder, thumbnailFolder;
        ArrayList<String> stickerPaths = new ArrayList<String>();
        ArrayList<String> thumbnailPaths = new ArrayList<String>();

        public String getName() { return name; }

        public int getStickerCount() { return stickerPaths.size(); }

        /**
         * Decodes on the thread pool executor so the UI thread is not blocked, then sets the
         * drawable from onPostExecute back on the UI thread; a read error leaves the view with a
         * null drawable.
         */
        public void setIconDrawableAsync(final Context context, final ImageView view) {
            new AsyncTask<Void, Void, BitmapDrawable>() {
                @Override
                protected BitmapDrawable doInBackground(Void... params) {
                    BitmapDrawable b;
                    if(assets != null) {
                        try	{
                            String fullName = rootFolder + "/" + PACK_ICON_NAME;
                            InputStream is = assets.open(fullName);

                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inDensity = PACK_DENSITY;
                            Bitmap image = BitmapFactory.decodeStream(is, null, opt);
                            is.close();
                            b = new BitmapDrawable(context.getResources(), image);
                        }
                        catch(IOException ex) {
                            ex.printStackTrace(); b = null;
                        }
                    }
                    else {
                        String fullName = rootFolder + "/" + PACK_ICON_NAME;
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inDensity = PACK_DENSITY;
                        Bitmap image = BitmapFactory.decodeFile(fullName, opt);
                        b = new BitmapDrawable(context.getResources(), image);
                    }
                    return b;
                }

                protected void onPostExecute(BitmapDrawable b) {
                    Log.wtf(TAG, "updated sticker pack button bitmap!!!");
                    view.setImageDrawable(b);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }

        /**
         * Same decoding as setIconDrawableAsync, but on the calling thread, which blocks while the
         * image is read.
         */
        public Drawable getIconDrawable(Context context) {
            BitmapDrawable b;
            if(assets != null) {
                try	{
                    String fullName = rootFolder + "/" + PACK_ICON_NAME;
                    InputStream is = assets.open(fullName);

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inDensity = PACK_DENSITY;
                    Bitmap image = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                    b = new BitmapDrawable(context.getResources(), image);
                }
                catch(IOException ex) {
                    // Read errors are printed and swallowed, so callers receive null instead of an
                    // exception.
                    ex.printStackTrace(); b = null;
                }
            }
            else {
                String fullName = rootFolder + "/" + PACK_ICON_NAME;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDensity = PACK_DENSITY;
                // decodeFile returns null for a file it cannot read, so this branch can wrap a
                // null bitmap rather than fail.
                Bitmap image = BitmapFactory.decodeFile(fullName, opt);
                b = new BitmapDrawable(context.getResources(), image);
            }
            return b;
        }

        /**
         * index must be below getStickerCount or the list lookup throws IndexOutOfBoundsException;
         * the full image is decoded without the PACK_DENSITY option.
         */
        public Drawable getStickerDrawable(Context context, int index) {
            BitmapDrawable b;
            if(assets != null) {
                try	{
                    String fullName = imageFolder + "/" + stickerPaths.get(index);
                    Log.d("KW", "Asset stream for image : " + fullName);
                    InputStream is = assets.open(fullName);
                    b = new BitmapDrawable(context.getResources(), is);
                    is.close();
                }
                catch(IOException ex) {
                    ex.printStackTrace(); b = null;
                }
            }
            else {
                String fullName = imageFolder + "/" + stickerPaths.get(index);
                b = new BitmapDrawable(context.getResources(), fullName);
            }
            return b;
        }

        /**
         * Both grid adapters call this for every cell they bind, so each thumbnail is decoded
         * again on the UI thread whenever a cell is shown.
         */
        public Drawable getThumbnailDrawable(Context context, int index) {
            BitmapDrawable b;
            if(assets != null) {
                try	{
                    String fullName = thumbnailFolder + "/" + thumbnailPaths.get(index);
                    Log.d("KW", "Asset stream for thumb : " + fullName);
                    InputStream is = assets.open(fullName);

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inDensity = PACK_DENSITY;
                    Bitmap image = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                    b = new BitmapDrawable(context.getResources(), image);
                }
                catch(IOException ex) {
                    ex.printStackTrace(); b = null;
                }
            }
            else {
                String fullName = thumbnailFolder + "/" + stickerPaths.get(index);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inDensity = PACK_DENSITY;
                Bitmap image = BitmapFactory.decodeFile(fullName, opt);
                b = new BitmapDrawable(context.getResources(), image);
            }
            return b;
        }
    }

    /**
     * Plain String.compareTo order, so "10.png" sorts before "2.png".
     */
    private static class PathComparator implements Comparator<String> {
        static PathComparator Instance = new PathComparator();

        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Created in setup; checkOwnershipOfStickerPacks needs its setup to have finished
     * successfully.
     */
    IabHelper mHelper;
    /**
     * Owned packs including the free one; stays 0 until an inventory query succeeds.
     */
    private int mStickerPackCount = 0;
    /**
     * Packs in the order setup registers them, which getOwnedStickerPack's name-to-index mapping
     * depends on: index 0 is FREE_01, then the four test products.
     */
    private ArrayList<StickerPack> stickerPacks = new ArrayList<StickerPack>();
    Context mContext;

    private static final String inappKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static void setup(Context context) {
        Instance = new StickerManager();
        Instance.mContext = context;
        // Each call pairs an assets folder with the product name stored in StickerPack.name, which
        // later lookups match against.
        Instance.addStickerFolder(context.getAssets(), "stickers/free01", "FREE_01");
        Instance.addStickerFolder(context.getAssets(), "stickers/food01", "test_sticker_pack01");
        Instance.addStickerFolder(context.getAssets(), "stickers/words01", "test_sticker_pack02");
        Instance.addStickerFolder(context.getAssets(), "stickers/faces01", "test_sticker_pack03");
        Instance.addStickerFolder(context.getAssets(), "stickers/props01", "test_sticker_pack04");


        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        Instance.mHelper = new IabHelper(context, base64EncodedPublicKey);
        try {
            // The ownership query runs only from this callback, so it starts after billing setup
            // succeeds; on failure the stored ownership stays as it was.
            Instance.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // There was a problem.
                    Log.e("KW", "Problem setting up In-app Billing: " + result);
                } else {
                    Instance.checkOwnershipOfStickerPacks();
                    }
                }

        });
        }
        catch(Exception e) {
            // Exceptions from starting setup are logged and dropped, leaving the packs registered
            // but ownership unchanged.
            Log.e("KW", "POOOOOOOOOOOOOOOOOOOOOOOOOP", e);
        }

    }

    public static StickerManager getInstance()
    {
        return Instance;
    }

    /**
     * Asks the store about the four paid products and, on success, replaces the stored owned set.
     * FREE_01 is always added first, so owning only test_sticker_pack02 stores both names and a
     * count of 2.
     */
    public void checkOwnershipOfStickerPacks() {
        Log.e("KW", "IAB SUCCESS");
        List<String> skuList = new ArrayList<String>();
        skuList.add("test_sticker_pack01");
        skuList.add("test_sticker_pack02");
        skuList.add("test_sticker_pack03");
        skuList.add("test_sticker_pack04");
        mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    Log.e(TAG, "Unable to get sticker packs!");
                }
                else {
                    // Mode 0 is MODE_PRIVATE; isPackOwned and getOwnedStickerPack read the same
                    // file and key.
                    SharedPreferences settings = mContext.getSharedPreferences("pairdPrefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    List<String> stickersBought = new ArrayList<String>();
                    stickersBought.add("FREE_01");
                    if(inv.hasPurchase("test_sticker_pack01")) stickersBought.add("test_sticker_pack01");
                    if(inv.hasPurchase("test_sticker_pack02")) stickersBought.add("test_sticker_pack02");
                    if(inv.hasPurchase("test_sticker_pack03")) stickersBought.add("test_sticker_pack03");
                    if(inv.hasPurchase("test_sticker_pack04")) stickersBought.add("test_sticker_pack04");
                    mStickerPackCount = stickersBought.size();

                    // The whole set is overwritten, so a pack no longer reported drops out; apply
                    // updates the in-memory preferences at once, so receivers of the broadcast
                    // already see the new set.
                    editor.putStringSet("inAppPurchases", new LinkedHashSet<String>(stickersBought));
                    Log.d(TAG, "You have " + mStickerPackCount + " sticker packs!");
                    editor.apply();

                    // Receivers registered locally for the ASPU action learn that the owned set
                    // changed.
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
                    Intent intent = new Intent().setAction("ASPU");
                    lbm.sendBroadcast(intent);
                }
            }
        });
    }

    public void addStickerFolder(String fullPath) {
        throw new RuntimeException("THIS FUNCTION IS NOT YET IMPLEMENTED!\nYou have to implement it. It should to the same as the asset version except work on external directory");
    }

    public void addStickerFolder(AssetManager assets, String assetsFolder, String assetsName) {
        StickerPack pack = new StickerPack();
        pack.assets = assets;
        pack.name = assetsName;
        Log.d("KW", "Adding sticker folder: " + assetsFolder);
        try {
            pack.rootFolder = assetsFolder;
            pack.imageFolder = assetsFolder + "/" + "images";
            pack.thumbnailFolder = assetsFolder + "/" + "thumbnails";

            // list returns bare names, which is why the getters prefix imageFolder or
            // thumbnailFolder.
            String[] pathsImage = assets.list(pack.imageFolder);
            String[] pathsThumbs = assets.list(pack.thumbnailFolder);

            // With unequal counts the pack is still added but with no stickers, so its grid stays
            // empty.
            if (pathsImage.length == pathsThumbs.length) {
                Log.d("KW", "Sticker Paths: ");
                for (int i = 0; i < pathsImage.length; ++i) {
                    Log.d("KW", "    ["+pathsImage[i]+"  ,  "+pathsThumbs[i]+"]");
                    pack.stickerPaths.add(pathsImage[i]);
                    pack.thumbnailPaths.add(pathsThumbs[i]);
                }
            }

            // The lists are sorted separately, so pairs match only when names sort alike: images
            // [b.png, a.png] and thumbnails [a.png, b.png] both become [a.png, b.png].
            Collections.sort(pack.stickerPaths, PathComparator.Instance);
            Collections.sort(pack.thumbnailPaths, PathComparator.Instance);
            // An IOException from list skips this add, which shifts the index of every later pack.
            stickerPacks.add(pack);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts owned packs, not registered ones, so it pairs with getOwnedStickerPack rather than
     * getStickerPack.
     */
    public int getStickerPackCount() {
        return mStickerPackCount;
    }

    public StickerPack getStickerPack(int index) {
        return stickerPacks.get(index);
    }

    /**
     * Reads the stored set on each call; before any successful query the empty default makes every
     * pack, even FREE_01, report as not owned.
     */
    public boolean isPackOwned(String packName) {
        SharedPreferences settings = mContext.getSharedPreferences("pairdPrefs", 0);
        Set<String> stickerPacksBought = settings.getStringSet("inAppPurchases", new HashSet<String>());
        return stickerPacksBought.contains(packName);
    }

    /**
     * Walks the stored set in its iteration order to position index and maps that name to its
     * registration index. If the set iterates as FREE_01 then test_sticker_pack03, index 1 returns
     * stickerPacks.get(3).
     */
    public StickerPack getOwnedStickerPack(int index) {
        SharedPreferences settings = mContext.getSharedPreferences("pairdPrefs", 0);
        Set<String> stickerPacksBought = settings.getStringSet("inAppPurchases", new HashSet<String>());
        int c = 0;
        for (String packName : stickerPacksBought) {
            if(c == index) {
                if (packName.equals("FREE_01")) {
                    index = 0;
                    break;
                } else if (packName.equals("test_sticker_pack01")) {
                    index = 1;
                    break;
                } else if (packName.equals("test_sticker_pack02")) {
                    index = 2;
                    break;
                } else if (packName.equals("test_sticker_pack03")) {
                    index = 3;
                    break;
                } else if (packName.equals("test_sticker_pack04")) {
                    index = 4;
                    break;
                }
            }
            c++;
        }
        // When no known name sits at that position, index is used unchanged as a direct position
        // in stickerPacks.
        return stickerPacks.get(index);
    }

    /**
     * Linear search by product name; returns null when nothing matches.
     */
    public StickerPack getStickerPackBySKU(String assetsName) {
        for(StickerPack pack : stickerPacks) {
            if(pack.name.equals(assetsName)) {
                return pack;
            }
        }
        return null;
    }

    //
    // Class for tracking sticker ids
    //
    public static class StickerId
    {
        /**
         * Set as a grid cell's tag by the adapters; stickerIndex indexes both stickerPaths and
         * thumbnailPaths of pack.
         */
        public StickerPack pack;
        public int stickerIndex;

        public StickerId(StickerPack pack, int stickerIndex) {
            this.pack = pack;
            this.stickerIndex = stickerIndex;
        }
    }
}
