/*
 * Mirrors the point-of-sale data of the signed-in Firebase account to Firestore and back. Every
 * path is rooted at users/<uid>/ and splits into subcollections for POS users, taxes, discounts,
 * stock and invoices. Upload and delete methods queue a write on one document and return at once.
 * The register...Changes methods attach snapshot listeners that replay remote adds, edits and
 * removals into the local Model or UserSettings, while syncProducts and queryAllInvoices do a
 * one-shot read. Each entry point first re-reads the current FirebaseUser and throws
 * FirebaseNotAuthenticatedException when nobody is signed in, so sign-in must come before any of
 * them.
 */
package at.garlavia.tshop.sync.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Map;

import javax.annotation.Nullable;

public class FirebaseSync
{

    /**
     * Subcollection names below users/<uid>/. POS users therefore live at users/<uid>/users/<id>,
     * one level deeper than the top-level users collection that holds the account document.
     */
    private static final String POS_USERS_DOCUMENT = "users";
    private static final String TAXES_DOCUMENT = "taxes";
    private static final String DISCOUNTS_DOCUMENT = "discounts";
    private static final String STOCK_DOCUMENT = "stock";
    private static final String CUSTOMER_ACCOUNTS_DOCUMENT = "accounts";
    private static final String INVOICES_DOCUMENT = "invoices";

    /**
     * Shared instance created when the class loads; getInstance always returns this same object.
     */
    private static final FirebaseSync instance = new FirebaseSync();
    /**
     * Starts true, but loadSettings overwrites it from preferences, falling back to false when the
     * key is absent.
     */
    private boolean enabled = true;

    public static FirebaseSync getInstance()
    {
        return instance;
    }

    public FirebaseSync()
    {

    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Returns the Firestore instance only while a user is signed in. Because the exception extends
     * Throwable rather than Exception, it passes through the catch(Exception) blocks of the
     * callers below.
     */
    public FirebaseFirestore getFirebaseRef() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user == null) throw new FirebaseNotAuthenticatedException();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // Built and applied on every call, so each caller gets the instance with
        // timestamps-in-snapshots enabled.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setTimestampsInSnapshotsEnabled(true)
                .build();
        firestore.setFirestoreSettings(settings);

        return firestore;
    }

    /*************************** POS USERS ***********************************/

    public boolean uploadUser(User user) throws FirebaseNotAuthenticatedException
    {
        // The uid is read here and again inside getFirebaseRef, so a sign-out between the two
        // checks still ends in the same exception.
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        // Document id is the POS user's numeric id as text, e.g. id 7 under uid "abc" gives
        // users/abc/users/7.
        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(POS_USERS_DOCUMENT).document(String.valueOf(user.getId()));

        // set() with no merge option replaces the whole remote document with this map, dropping
        // any field the map lacks.
        Map<String, Object> data = user.getAsHashMap();

        try
        {
            // The write is only queued here. Its outcome arrives later in the listeners, which
            // take no action, so neither a success nor a failure reaches the caller.
            docRef.set(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            // True means the write was handed to Firestore without a synchronous exception, not
            // that the server stored it.
            return true;
        }
        catch(Exception ex)
        {
            // Catches only exceptions thrown while building or queuing the request; asynchronous
            // write failures never get here.
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * Removes users/<uid>/users/<id>. The key comes from user.getId() alone, so the user object
     * must be non-null, and removing an id that has no document still completes without error.
     */
    public boolean deleteUser(User user) throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(POS_USERS_DOCUMENT).document(String.valueOf(user.getId()));

        try
        {
            // Queued like the uploads. The returned true only says the request was issued.
            docRef.delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * Keeps UserSettings in step with the remote POS-user collection. The listener stays attached
     * for the life of the process, so calling this twice delivers every change twice.
     */
    public void registerUserChanges() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(POS_USERS_DOCUMENT);

        // Firestore delivers the existing documents as ADDED in the first snapshot. ADDED and
        // MODIFIED therefore take the same path and act as an upsert.
        colRef.addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {
                // snapshots is null when the listener reports an error
                if (snapshots == null) return;

                for (DocumentChange dc : snapshots.getDocumentChanges())
                {
                    String docId = dc.getDocument().getId();
                    Map<String, Object> docData = dc.getDocument().getData();

                    // Local users are matched by the "name" field, not by the document id.
                    // Renaming a user remotely passes a name that has not been stored locally
                    // before.
                    if (dc.getType() == DocumentChange.Type.ADDED)
                    {
                        // Firestore returns whole numbers as Long, hence the Long cast before
                        // intValue(). A stored role of 2 becomes User.fromInt(2). A missing "role"
                        // field makes the unboxing throw inside the listener.
                        UserSettings.getInstance().createOrUpdateUser((String)docData.get("name"),
                                                                      (String)docData.get("password"),
                                                                      User.fromInt(((Long)docData.get("role")).intValue()));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.MODIFIED)
                    {
                        UserSettings.getInstance().createOrUpdateUser((String)docData.get("name"),
                                                                      (String)docData.get("password"),
                                                                      User.fromInt(((Long)docData.get("role")).intValue()));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.REMOVED)
                    {
                        // The change record for a removed document still carries its last data,
                        // which is where the name of the user to delete comes from.
                        UserSettings.getInstance().deleteUser((String)docData.get("name"));
                    }
                }
            }
        });
    }

    /***************************** TAXES ************************************/

    public boolean uploadTax(Tax tax) throws FirebaseNotAuthenticatedException
    {
        // Stores the tax at users/<uid>/taxes/<id>. The listener in registerTaxChanges parses that
        // id back with Long.parseLong, so ids must stay numeric.
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(TAXES_DOCUMENT).document(String.valueOf(tax.getId()));

        // The map's keys must include "name", and "percentage" as a String, because the listener
        // below reads back exactly those fields.
        Map<String, Object> data = tax.getAsHashMap();

        try
        {
            docRef.set(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            // True only means the set() call was queued without throwing.
            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    public boolean deleteTax(Tax t) throws FirebaseNotAuthenticatedException
    {
        // A null tax returns false before the sign-in check, so it never throws
        // FirebaseNotAuthenticatedException.
        if(t == null) return false;

        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        try
        {
            // getFirebaseRef sits inside the try, but its exception is a Throwable, not an
            // Exception, so it escapes the catch below and reaches the caller.
            DocumentReference docRef = getFirebaseRef().
                    collection("users").document(fu.getUid()).
                    collection(TAXES_DOCUMENT).document(String.valueOf(t.getId()));

            docRef.delete()
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {

                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {

                }
            });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * Replays remote tax changes into Model using the document id as the local tax id. Because
     * products look their tax up by id, taxes should be registered before products.
     */
    public void registerTaxChanges() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(TAXES_DOCUMENT);

        colRef.addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {
                // snapshots is null when the listener reports an error
                if (snapshots == null) return;

                for (DocumentChange dc : snapshots.getDocumentChanges())
                {
                    String docId = dc.getDocument().getId();
                    Map<String, Object> docData = dc.getDocument().getData();

                    // The first snapshot reports every existing tax as ADDED, so an id already
                    // present locally is modified instead of added a second time.
                    if (dc.getType() == DocumentChange.Type.ADDED)
                    {
                        // The percentage travels as a decimal string, e.g. "20.00" becomes
                        // BigDecimal 20.00 with its scale kept. A numeric or missing value fails
                        // the String cast or the BigDecimal constructor.
                        if(Model.getInstance().getAllTaxesAsDictionary().get(Long.parseLong(docId)) == null)
                            Model.getInstance().addTax(Long.parseLong(docId), (String)docData.get("name"), new BigDecimal((String)docData.get("percentage")));
                        else
                            Model.getInstance().modifyTax(Long.parseLong(docId), (String)docData.get("name"), new BigDecimal((String)docData.get("percentage")));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.MODIFIED)
                    {
                        Model.getInstance().modifyTax(Long.parseLong(docId), (String)docData.get("name"), new BigDecimal((String)docData.get("percentage")));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.REMOVED)
                    {
                        // The local Tax object is looked up by id before deletion. An id with no
                        // local entry hands null to deleteTax.
                        Dictionary<Long, Tax> taxDict = Model.getInstance().getAllTaxesAsDictionary();
                        Model.getInstance().deleteTax(taxDict.get(Long.parseLong(docId)));
                    }
                }
            }
        });
    }

    /********************************* DISCOUNTS ********************************************/

    public boolean uploadDiscount(Discount discount) throws FirebaseNotAuthenticatedException
    {
        // Same pattern as uploadTax, with the document at users/<uid>/discounts/<id>.
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(DISCOUNTS_DOCUMENT).document(String.valueOf(discount.getId()));

        // "name", and "percentage" as a String, must be present, because registerDiscountChanges
        // parses them back.
        Map<String, Object> data = discount.getAsHashMap();

        try
        {
            docRef.set(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    public boolean deleteDiscount(Discount d) throws FirebaseNotAuthenticatedException
    {
        // Null returns false before any sign-in check or Firestore access.
        if(d == null) return false;

        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        try
        {
            // As in deleteTax, a FirebaseNotAuthenticatedException thrown here is not caught by
            // catch(Exception).
            DocumentReference docRef = getFirebaseRef().
                    collection("users").document(fu.getUid()).
                    collection(DISCOUNTS_DOCUMENT).document(String.valueOf(d.getId()));

            docRef.delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * Discount counterpart of registerTaxChanges. Product sync resolves discountId through the
     * same local dictionary, so discounts should arrive first.
     */
    public void registerDiscountChanges() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(DISCOUNTS_DOCUMENT);

        colRef.addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {
                // snapshots is null when the listener reports an error
                if (snapshots == null) return;

                for (DocumentChange dc : snapshots.getDocumentChanges())
                {
                    String docId = dc.getDocument().getId();
                    Map<String, Object> docData = dc.getDocument().getData();

                    if (dc.getType() == DocumentChange.Type.ADDED)
                    {
                        // Same upsert as for taxes: an id already known locally is modified, so
                        // the initial ADDED replay does not create duplicates.
                        if(Model.getInstance().getAllDiscountsAsDictionary().get(Long.parseLong(docId)) == null)
                            Model.getInstance().addDiscount(Long.parseLong(docId), (String)docData.get("name"), new BigDecimal((String)docData.get("percentage")));
                        else
                            Model.getInstance().modifyDiscount(Long.parseLong(docId), (String)docData.get("name"), new BigDecimal((String)docData.get("percentage")));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.MODIFIED)
                    {
                        Model.getInstance().modifyDiscount(Long.parseLong(docId), (String)docData.get("name"), new BigDecimal((String)docData.get("percentage")));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.REMOVED)
                    {
                        // Looked up by parsed id; an id unknown locally passes null to
                        // deleteDiscount.
                        Dictionary<Long, Discount> discountDict = Model.getInstance().getAllDiscountsAsDictionary();
                        Model.getInstance().deleteDiscount(discountDict.get(Long.parseLong(docId)));
                    }
                }
            }
        });
    }

    /**************************** PRODUCTS **************************************/

    public boolean uploadProduct(Product product) throws FirebaseNotAuthenticatedException
    {
        // Product ids are already strings and serve directly as the document id under
        // users/<uid>/stock.
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(STOCK_DOCUMENT).document(product.getId());

        // The map must carry the fields syncProducts reads: title, description, category, image,
        // price, costPrice and stockQty as strings, taxId and discountId, and a whole-number
        // attribute.
        Map<String, Object> data = product.getAsHashMap();

        try
        {
            docRef.set(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * No null check, unlike deleteTax; a null product throws on getId() before the try is reached.
     */
    public boolean deleteProduct(Product product) throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(STOCK_DOCUMENT).document(product.getId());

        try
        {
            docRef.delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * One-shot pull of the whole remote stock collection into Model. The query runs
     * asynchronously, so this returns before any product is replaced locally.
     */
    public void syncProducts() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(STOCK_DOCUMENT);

        colRef.get()
              .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
              {
                  @Override
                  public void onComplete(@NonNull Task<QuerySnapshot> task)
                  {
                      // On failure nothing local changes; the error is only logged.
                      if (task.isSuccessful())
                      {
                          for (QueryDocumentSnapshot document : task.getResult())
                          {
                              Log.d("TabShop", document.getId() + " => " + document.getData());
                              Map<String, Object> docData = document.getData();

                              // Each product is rebuilt by removing any local copy and creating it
                              // afresh from the remote fields, so local-only edits to a product
                              // that exists remotely are lost.
                              Model.getInstance().deleteProduct(document.getId());

                              // The dictionaries are fetched per document, so they reflect
                              // whatever taxes and discounts Model holds at that moment.
                              Dictionary<Long, Tax> taxDict = Model.getInstance().getAllTaxesAsDictionary();
                              Dictionary<Long, Discount> discountDict = Model.getInstance().getAllDiscountsAsDictionary();

                              // taxDict and discountDict are queried with the raw stored value. A
                              // match needs it to equal the Long key, e.g. taxId 3 stored as a
                              // number; a string "3" or an unknown id leaves the product with a
                              // null tax or discount. Decimal fields must be strings, and
                              // attribute must be a whole number for the Long cast.
                              Model.getInstance().createProduct(document.getId(),
                                      (String)docData.get("title"),
                                      (String)docData.get("description"),
                                      new BigDecimal((String)docData.get("price")),
                                      new BigDecimal((String)docData.get("costPrice")),
                                      new BigDecimal((String)docData.get("stockQty")),
                                      taxDict.get(docData.get("taxId")),
                                      discountDict.get(docData.get("discountId")),
                                      (String)docData.get("category"),
                                      ((Long)docData.get("attribute")).intValue(),
                                      (String)docData.get("image"));
                          }
                      } else
                      {
                          // Covers network and permission failures of the one-shot read.
                          Log.d("TabShop", "Error getting documents: ", task.getException());
                      }
                  }
              });
    }

    /**
     * Live version of syncProducts. The first snapshot reports every stock document as ADDED, so
     * attaching this also performs the initial load.
     */
    public void registerProductChanges() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(STOCK_DOCUMENT);

        colRef.addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {
                // snapshots is null when the listener reports an error
                if (snapshots == null) return;

                for (DocumentChange dc : snapshots.getDocumentChanges())
                {
                    String docId = dc.getDocument().getId();
                    Map<String, Object> docData = dc.getDocument().getData();

                    if (dc.getType() == DocumentChange.Type.ADDED)
                    {
                        // ADDED and MODIFIED both delete then recreate, because Model is only used
                        // here through createProduct and deleteProduct, with no in-place update.
                        Model.getInstance().deleteProduct(docId); // delete existing

                        // Looked up after the delete, so tax and discount ids resolve against
                        // whatever is loaded locally when the event arrives.
                        Dictionary<Long, Tax> taxDict = Model.getInstance().getAllTaxesAsDictionary();
                        Dictionary<Long, Discount> discountDict = Model.getInstance().getAllDiscountsAsDictionary();

                        Model.getInstance().createProduct(docId,
                                (String)docData.get("title"),
                                (String)docData.get("description"),
                                new BigDecimal((String)docData.get("price")),
                                new BigDecimal((String)docData.get("costPrice")),
                                new BigDecimal((String)docData.get("stockQty")),
                                taxDict.get(docData.get("taxId")),
                                discountDict.get(docData.get("discountId")),
                                (String)docData.get("category"),
                                ((Long)docData.get("attribute")).intValue(),
                                (String)docData.get("image"));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.MODIFIED)
                    {
                        Model.getInstance().deleteProduct(docId); // delete existing

                        Dictionary<Long, Tax> taxDict = Model.getInstance().getAllTaxesAsDictionary();
                        Dictionary<Long, Discount> discountDict = Model.getInstance().getAllDiscountsAsDictionary();

                        Model.getInstance().createProduct(docId,
                                (String)docData.get("title"),
                                (String)docData.get("description"),
                                new BigDecimal((String)docData.get("price")),
                                new BigDecimal((String)docData.get("costPrice")),
                                new BigDecimal((String)docData.get("stockQty")),
                                taxDict.get(docData.get("taxId")),
                                discountDict.get(docData.get("discountId")),
                                (String)docData.get("category"),
                                ((Long)docData.get("attribute")).intValue(),
                                (String)docData.get("image"));
                    }
                    else
                    if (dc.getType() == DocumentChange.Type.REMOVED)
                    {
                        // Deletion goes by document id, which equals the product id used at
                        // upload.
                        Model.getInstance().deleteProduct(docId);
                    }
                }
            }
        });
    }

    /**************************** INVOICES **************************************/

    public boolean uploadInvoice(Invoice invoice) throws FirebaseNotAuthenticatedException
    {
        // Declared final so the nested success listener can reach the uid when it re-uploads
        // products.
        final FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        // Invoice number as text is the document id, and registerInvoiceChanges parses it back
        // with Long.parseLong.
        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(INVOICES_DOCUMENT).document(Long.toString(invoice.getInvoiceNr()));

        Map<String, Object> data = invoice.getAsHashMap();

        try
        {
            docRef.set(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {
                            // Runs only after the write succeeds. The sync flag is set and saved
                            // locally then, so an invoice whose upload fails keeps its previous
                            // flag.
                            invoice.setSync(true);
                            Model.getInstance().updateInvoice(invoice);

                            // sync positions:
                            for(InvoicePosition pos : invoice.getPositions())
                            {
                                try
                                {
                                    // Each position's product is pushed again so the remote stock
                                    // matches local quantities after the sale. getFirebaseRef can
                                    // throw here if the user signed out meanwhile.
                                    DocumentReference productRef = getFirebaseRef().
                                            collection("users").document(fu.getUid()).
                                            collection(STOCK_DOCUMENT).document(pos.getProduct().getId());

                                    // Reloads the product from Model by id instead of using the
                                    // position's own copy, so the uploaded stock is the current
                                    // local value. A product no longer stored locally is skipped.
                                    Product product = Model.getInstance().loadProduct(pos.getProduct().getId());
                                    if(product != null)
                                    {
                                        Map<String, Object> data = product.getAsHashMap();
                                        try
                                        {
                                            // Product writes are fire-and-forget, with no ordering
                                            // among them or against the invoice write beyond
                                            // starting after its success.
                                            productRef.set(data)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                                    {
                                                        @Override
                                                        public void onSuccess(Void aVoid)
                                                        {

                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener()
                                                    {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e)
                                                        {

                                                        }
                                                    });

                                        }
                                        catch (Exception ex)
                                        {
                                            Log.e("TabShop", ex.getMessage());
                                        }
                                    }
                                }
                                catch (FirebaseNotAuthenticatedException e)
                                {
                                    // A sign-out halfway through skips that position; the loop
                                    // carries on with the remaining ones.
                                    e.printStackTrace();
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            // True as soon as the invoice write is queued; the sync flag and product re-uploads
            // happen later, only on success.
            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /**
     * Asynchronous read of every invoice document, used only for logging: each id and its data go
     * to the debug log and nothing is stored locally.
     */
    public void queryAllInvoices() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        Log.d("TabShop", "Start loading invoices ");

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(INVOICES_DOCUMENT);

        colRef.get()
              .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
              {
                  @Override
                  public void onComplete(@NonNull Task<QuerySnapshot> task)
                  {
                      // A failed read logs the exception and leaves the local data alone.
                      if (task.isSuccessful())
                      {
                          int qty = task.getResult().size();

                          for (QueryDocumentSnapshot document : task.getResult())
                          {
                              Log.d("TabShop", document.getId() + " => " + document.getData());


                          }
                      } else
                      {
                          Log.d("TabShop", "Error getting documents: ", task.getException());
                      }
                  }
              });
    }

    /**
     * Mirrors remote invoices into the local invoice database. As with the other listeners, the
     * first snapshot replays every existing invoice as ADDED.
     */
    public void registerInvoiceChanges() throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        CollectionReference colRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(INVOICES_DOCUMENT);

        colRef.addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {
                // snapshots is null when the listener reports an error
                if (snapshots == null) return;

                for (DocumentChange dc : snapshots.getDocumentChanges())
                {
                    String docId = dc.getDocument().getId();
                    Map<String, Object> docData = dc.getDocument().getData();
                    // Looked up by the numeric document id before the change type is checked; a
                    // non-numeric id throws NumberFormatException inside the listener.
                    Invoice inv = Model.getInstance().getInvoiceDatabase().loadInvoice(Long.parseLong(docId));

                    // Added and modified are handled alike: a known invoice is refreshed in place
                    // from the remote map, and an unknown one is built from it.
                    if (dc.getType() == DocumentChange.Type.ADDED || dc.getType() == DocumentChange.Type.MODIFIED)
                    {
                        if(inv == null)
                        {
                            inv = new Invoice();
                            inv.fromHashMap(docData);
                        }
                        else
                        {
                            inv.fromHashMap(docData);
                        }

                        // Every added or modified invoice is stored again, including the ones just
                        // uploaded by this device when the listener echoes them back.
                        Model.getInstance().storeInvoice(inv);
                    }
                    else
                    if(dc.getType() == DocumentChange.Type.REMOVED)
                    {
                        // Removal of an invoice that was never stored locally has nothing to
                        // delete and is ignored.
                        if(inv != null)
                        {
                            Model.getInstance().getInvoiceDatabase().deleteInvoice(inv);
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes users/<uid>/invoices/<invoiceNr>. The products that uploadInvoice re-uploaded are
     * left as they are.
     */
    public boolean deleteInvoice(Invoice invoice) throws FirebaseNotAuthenticatedException
    {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        if(fu == null) throw new FirebaseNotAuthenticatedException();

        DocumentReference docRef = getFirebaseRef().
                collection("users").document(fu.getUid()).
                collection(INVOICES_DOCUMENT).document(Long.toString(invoice.getInvoiceNr()));

        try
        {
            docRef.delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });

            return true;
        }
        catch(Exception ex)
        {
            Log.e("TabShop", ex.getMessage());
            return false;
        }
    }

    /************************** MISC *******************************************/



    public void loadSettings(SharedPreferences config)
    {
        // Reads the "cloudSync" flag; with no stored value, sync ends up disabled even though the
        // field starts as true.
        setEnabled(config.getBoolean("cloudSync", false));
    }

    public void storeSettings(SharedPreferences config)
    {
        SharedPreferences.Editor editor = config.edit();
        editor.putBoolean("cloudSync", isEnabled());

        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded; that result is not checked.
        editor.commit();
    }
}
