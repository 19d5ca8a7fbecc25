/*
 * Defines the Binder contract through which a client process drives a download service. The
 * service handles connecting, requesting and checking permission bits, listing and controlling
 * downloads one at a time or in batches, checking folder access, and delivering progress through a
 * registered listener. A client wraps the service's IBinder with Stub.asInterface and gets back
 * either the local object or a Proxy. The Proxy marshals each call into a Parcel, sends it with a
 * transaction code and unpacks the reply. On the service side Stub.onTransact reads the same
 * fields in the same order, calls the abstract method the service implements, and writes the
 * result back. Both sides share DESCRIPTOR, the TRANSACTION_ codes and the _Parcel null-flag
 * encoding, so any change to argument order, types or numbering must be made on both sides
 * together.
 */
package idm.internet.download.manager.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method except asBinder can throw RemoteException when it is called through a Proxy,
 * because the call then crosses processes. Most methods return an OneDmResult, which arrives as
 * null whenever the other side wrote a null result.
 */
public interface IOneDmService extends IInterface {
    /**
     * The interface token that Proxy writes first in every call and that onTransact checks with
     * enforceInterface. It is also the key under which Stub attaches itself, which is how
     * queryLocalInterface finds a same-process implementation.
     */
    public static final String DESCRIPTOR = "idm.internet.download.manager.sdk.IOneDmService";

    /**
     * Returns a plain int read straight from the reply rather than a flagged result object, so
     * there is no null case; Default answers 0.
     */
    public int getApiLevel() throws RemoteException;

    /**
     * The client sends its IBinder token, its package name and its own SDK level, and the stub
     * reads them back as a strong binder, a string and an int in that same order.
     */
    public OneDmResult connect(IBinder clientToken, String clientPackage, int sdkLevel) throws RemoteException;

    /**
     * permissions is a 64-bit value sent with writeLong. checkAccess sends the same kind of value
     * but answers with a raw long instead of a result object.
     */
    public OneDmResult requestAccess(long permissions) throws RemoteException;

    public OneDmResult getActive() throws RemoteException;

    /**
     * statusMask travels as a single int, so up to 32 bits can be combined in one call; which
     * download states each bit selects is decided by the implementation.
     */
    public OneDmResult getDownloads(int statusMask) throws RemoteException;

    /**
     * id is sent with writeString; a null id reaches the implementation as null because readString
     * returns null for a null string.
     */
    public OneDmResult getDownload(String id) throws RemoteException;

    /**
     * Either argument may be null. Each is sent behind its own presence flag, and the stub passes
     * null to the implementation whenever that flag was 0.
     */
    public OneDmResult add(OneDmRequest request, OneDmDescriptor torrentFile) throws RemoteException;

    public OneDmResult pause(String id) throws RemoteException;

    public OneDmResult resume(String id) throws RemoteException;

    /**
     * deleteFiles travels as an int, 1 for true and 0 for false, and the stub treats any non-zero
     * value as true.
     */
    public OneDmResult remove(String id, boolean deleteFiles) throws RemoteException;

    public OneDmResult getFile(String id) throws RemoteException;

    /**
     * path is sent as a plain string, so a null path arrives at the implementation as null.
     */
    public OneDmResult checkFolderAccess(String path) throws RemoteException;

    public OneDmResult requestFolderAccess(String path) throws RemoteException;

    /**
     * Arguments travel as a string, then a flagged OneDmRequest, then a 0/1 int, in that order.
     */
    public OneDmResult refreshLink(String id, OneDmRequest request, boolean start) throws RemoteException;

    /**
     * The whole batch crosses as one flagged OneDmBatch inside a single transaction, so its
     * parcelled size must fit within the binder transaction size limit.
     */
    public OneDmResult addAll(OneDmBatch batch) throws RemoteException;

    /**
     * Unlike the other permission calls, this one answers with a raw long read directly from the
     * reply, so there is no null case; Default answers 0.
     */
    public long checkAccess(long permissions) throws RemoteException;

    /**
     * The listener crosses as a binder rather than as data, and the service rebuilds it with
     * IOneDmProgressListener.Stub.asInterface before the implementation receives it.
     */
    public OneDmResult registerProgressListener(IOneDmProgressListener listener) throws RemoteException;

    public OneDmResult unregisterProgressListener(IOneDmProgressListener listener) throws RemoteException;

    /**
     * Sends two longs, epoch first and order second. The stub reads them in the same order, so
     * swapping the order on either side would silently mix the two values up.
     */
    public OneDmResult ackProgress(long epoch, long order) throws RemoteException;

    /**
     * The batch variants take one flagged OneDmIds instead of a string per call, so a single
     * transaction covers many downloads.
     */
    public OneDmResult pauseAll(OneDmIds ids) throws RemoteException;

    public OneDmResult resumeAll(OneDmIds ids) throws RemoteException;

    public OneDmResult removeAll(OneDmIds ids, boolean deleteFiles) throws RemoteException;

    /**
     * Service-side base class. One instance is both the Binder that is handed to clients and,
     * through asInterface, the IOneDmService that callers in the same process use directly.
     */
    public static abstract class Stub extends Binder implements IOneDmService {
        /**
         * Codes start one above IBinder.FIRST_CALL_TRANSACTION and rise by one per method in
         * declaration order. Proxy sends these constants and onTransact switches on them, so
         * renumbering any of them breaks clients built against the old numbers.
         * FIRST_CALL_TRANSACTION itself matches no case and is passed to super.onTransact.
         */
        static final int TRANSACTION_getApiLevel = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_requestAccess = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getActive = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getDownloads = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getDownload = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_add = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_remove = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getFile = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_checkFolderAccess = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_requestFolderAccess = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_refreshLink = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_addAll = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_checkAccess = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_registerProgressListener = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_unregisterProgressListener = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_ackProgress = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_pauseAll = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_resumeAll = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_removeAll = (IBinder.FIRST_CALL_TRANSACTION + 22);

        public Stub() {
            // Attaching this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it when the caller runs in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null rather than a proxy, so callers must check the result before
         * using it.
         */
        public static IOneDmService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder lives in this process and
            // was attached with this DESCRIPTOR. Calls then go straight to the implementation with
            // no parceling at all.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test ensures that a local object attached under this descriptor is
            // only returned if it really implements IOneDmService.
            if (localInterface != null && localInterface instanceof IOneDmService) {
                return (IOneDmService) localInterface;
            }
            // Otherwise the binder belongs to another process, and every call will go through
            // Proxy's marshalling and a transact round trip.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it hands back this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry an interface token. System codes such as
            // INTERFACE_TRANSACTION are sent without one and would fail the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface reads the token that Proxy wrote first and throws if it is not
                // DESCRIPTOR. Reading it also moves the parcel position past the token, so the
                // argument reads below start at the right place.
                data.enforceInterface(descriptor);
            }
            // Answers a descriptor query with DESCRIPTOR itself, letting a caller learn which
            // interface this binder implements.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Each case reads arguments in exactly the order Proxy wrote them, calls the
            // implementation, and then writes writeNoException before the payload. Proxy's
            // readException expects that header ahead of any result data.
            switch (code) {
                case TRANSACTION_getApiLevel:
                    int apiLevel = this.getApiLevel();
                    reply.writeNoException();
                    reply.writeInt(apiLevel);
                    break;
                case TRANSACTION_connect:
                    // The token comes back as an IBinder reference to the object the client wrote;
                    // a null token written by the client reads back as null.
                    IBinder clientToken = data.readStrongBinder();
                    String clientPackage = data.readString();
                    int sdkLevel = data.readInt();
                    OneDmResult connectResult = this.connect(clientToken, clientPackage, sdkLevel);
                    reply.writeNoException();
                    // Every result write passes Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which
                    // tells the object it is being written as a return value. Argument writes in
                    // Proxy pass 0 instead.
                    _Parcel.writeTypedObject(reply, connectResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_requestAccess:
                    long permissions = data.readLong();
                    OneDmResult requestAccessResult = this.requestAccess(permissions);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, requestAccessResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_getActive:
                    OneDmResult activeResult = this.getActive();
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, activeResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_getDownloads:
                    int statusMask = data.readInt();
                    OneDmResult downloadsResult = this.getDownloads(statusMask);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, downloadsResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_getDownload:
                    String id = data.readString();
                    OneDmResult downloadResult = this.getDownload(id);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, downloadResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_add:
                    // Two flagged objects are read back to back. If the client passed a null
                    // request, the first read consumes only a 0 and returns null, and the next int
                    // read is the descriptor's own flag.
                    OneDmRequest addRequest = _Parcel.readTypedObject(data, OneDmRequest.CREATOR);
                    OneDmDescriptor addDescriptor = _Parcel.readTypedObject(data, OneDmDescriptor.CREATOR);
                    OneDmResult addResult = this.add(addRequest, addDescriptor);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, addResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_pause:
                    String pauseId = data.readString();
                    OneDmResult pauseResult = this.pause(pauseId);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, pauseResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_resume:
                    String resumeId = data.readString();
                    OneDmResult resumeResult = this.resume(resumeId);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, resumeResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_remove:
                    String removeId = data.readString();
                    // Booleans travel as ints, so only 0 means false and every other value reads
                    // as true.
                    boolean deleteData = 0 != data.readInt();
                    OneDmResult removeResult = this.remove(removeId, deleteData);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, removeResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_getFile:
                    String fileId = data.readString();
                    OneDmResult fileResult = this.getFile(fileId);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, fileResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_checkFolderAccess:
                    String folderPath = data.readString();
                    OneDmResult folderAccessResult = this.checkFolderAccess(folderPath);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, folderAccessResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_requestFolderAccess:
                    String requestFolderPath = data.readString();
                    OneDmResult requestFolderAccessResult = this.requestFolderAccess(requestFolderPath);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, requestFolderAccessResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_refreshLink:
                    String refreshId = data.readString();
                    OneDmRequest refreshRequest = _Parcel.readTypedObject(data, OneDmRequest.CREATOR);
                    // The boolean follows the flagged request, so it can only be read after the
                    // request's bytes, if any, have been consumed.
                    boolean resumeAfterRefresh = 0 != data.readInt();
                    OneDmResult refreshLinkResult = this.refreshLink(refreshId, refreshRequest, resumeAfterRefresh);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, refreshLinkResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_addAll:
                    OneDmBatch batch = _Parcel.readTypedObject(data, OneDmBatch.CREATOR);
                    OneDmResult addAllResult = this.addAll(batch);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, addAllResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_checkAccess:
                    long checkPermissions = data.readLong();
                    long effectivePermissions = this.checkAccess(checkPermissions);
                    reply.writeNoException();
                    reply.writeLong(effectivePermissions);
                    break;
                case TRANSACTION_registerProgressListener:
                    // The listener arrives as a raw binder and is converted with
                    // IOneDmProgressListener.Stub.asInterface, so the implementation can call it
                    // as an IOneDmProgressListener instead of issuing transactions itself.
                    IOneDmProgressListener progressListener = IOneDmProgressListener.Stub.asInterface(
                        data.readStrongBinder());
                    OneDmResult registerProgressResult = this.registerProgressListener(progressListener);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, registerProgressResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_unregisterProgressListener:
                    IOneDmProgressListener unregisterProgressListener =
                        IOneDmProgressListener.Stub.asInterface(data.readStrongBinder());
                    OneDmResult unregisterProgressResult =
                        this.unregisterProgressListener(unregisterProgressListener);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, unregisterProgressResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_ackProgress:
                    // epoch is read before the second long, mirroring the order in which Proxy
                    // writes them.
                    long epoch = data.readLong();
                    long order = data.readLong();
                    OneDmResult ackProgressResult = this.ackProgress(epoch, order);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, ackProgressResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_pauseAll:
                    OneDmIds pauseIds = _Parcel.readTypedObject(data, OneDmIds.CREATOR);
                    OneDmResult pauseAllResult = this.pauseAll(pauseIds);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, pauseAllResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_resumeAll:
                    OneDmIds resumeIds = _Parcel.readTypedObject(data, OneDmIds.CREATOR);
                    OneDmResult resumeAllResult = this.resumeAll(resumeIds);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, resumeAllResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                case TRANSACTION_removeAll:
                    OneDmIds removeIds = _Parcel.readTypedObject(data, OneDmIds.CREATOR);
                    // The deleteFiles int follows the flagged ids, so it must be read after them.
                    boolean removeAllDeleteData = 0 != data.readInt();
                    OneDmResult removeAllResult = this.removeAll(removeIds, removeAllDeleteData);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, removeAllResult,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                // Unknown codes, including FIRST_CALL_TRANSACTION itself, go to Binder.onTransact,
                // which handles the system codes it knows and returns false for anything else.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Returning true reports that the code was handled and that the reply parcel holds a
            // valid answer.
            return true;
        }

        private static class Proxy implements IOneDmService {
            /**
             * The binder received by asInterface; every method sends through it, and asBinder
             * hands it back.
             */
            private IBinder mRemote;

            Proxy(IBinder proxyRemote) {
                this.mRemote = proxyRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of IOneDmService; it returns the same token that every call writes first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getApiLevel() throws RemoteException {
                int apiLevel;
                // Every Proxy method follows one pattern: obtain request and reply Parcels, write
                // DESCRIPTOR and then the arguments, transact, read the exception header and then
                // the result, and recycle both Parcels in finally.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // This token must be written first, because onTransact's enforceInterface
                    // reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call, so the thread blocks until the service
                    // has written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_getApiLevel, data, reply, 0);
                    // Rethrows an exception that the service side wrote, if there is one, before
                    // the int is read. Otherwise it consumes the header that writeNoException
                    // wrote.
                    reply.readException();
                    apiLevel = reply.readInt();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws. The result has already been read out by then, so
                    // nothing still refers to the reply.
                    reply.recycle();
                    data.recycle();
                }
                return apiLevel;
            }

            @Override
            public OneDmResult connect(IBinder clientToken, String clientPackage, int sdkLevel) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongBinder gives the service a reference to the client's token
                    // object, and a null token is written as a null binder.
                    data.writeStrongBinder(clientToken);
                    data.writeString(clientPackage);
                    data.writeInt(sdkLevel);
                    this.mRemote.transact(Stub.TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                    // A 0 flag in the reply yields null here, so callers of connect must handle a
                    // null result.
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult requestAccess(long permissions) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(permissions);
                    this.mRemote.transact(Stub.TRANSACTION_requestAccess, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult getActive() throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getActive, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult getDownloads(int statusMask) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(statusMask);
                    this.mRemote.transact(Stub.TRANSACTION_getDownloads, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult getDownload(String id) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    this.mRemote.transact(Stub.TRANSACTION_getDownload, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult add(OneDmRequest request, OneDmDescriptor torrentFile) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments use flag 0, the plain write mode, and _Parcel puts a 1/0 presence
                    // int in front of each one, so a null request still leaves the descriptor
                    // correctly aligned.
                    _Parcel.writeTypedObject(data, request, 0);
                    _Parcel.writeTypedObject(data, torrentFile, 0);
                    this.mRemote.transact(Stub.TRANSACTION_add, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult pause(String id) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    this.mRemote.transact(Stub.TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult resume(String id) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    this.mRemote.transact(Stub.TRANSACTION_resume, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult remove(String id, boolean deleteFiles) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    // true is sent as 1 and false as 0, and the stub turns the value back into a
                    // boolean by testing for non-zero.
                    data.writeInt(deleteFiles ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_remove, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult getFile(String id) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    this.mRemote.transact(Stub.TRANSACTION_getFile, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult checkFolderAccess(String path) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    this.mRemote.transact(Stub.TRANSACTION_checkFolderAccess, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult requestFolderAccess(String path) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    this.mRemote.transact(Stub.TRANSACTION_requestFolderAccess, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult refreshLink(String id, OneDmRequest request, boolean start) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    _Parcel.writeTypedObject(data, request, 0);
                    // The start flag is written after the request, matching the read order in
                    // onTransact.
                    data.writeInt(start ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_refreshLink, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult addAll(OneDmBatch batch) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, batch, 0);
                    this.mRemote.transact(Stub.TRANSACTION_addAll, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long checkAccess(long permissions) throws RemoteException {
                long effectivePermissions;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(permissions);
                    this.mRemote.transact(Stub.TRANSACTION_checkAccess, data, reply, 0);
                    reply.readException();
                    // Read directly with readLong, with no presence flag in front of it, because
                    // onTransact writes this value with writeLong.
                    effectivePermissions = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return effectivePermissions;
            }

            @Override
            public OneDmResult registerProgressListener(IOneDmProgressListener listener) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface writes the listener's binder from asBinder rather than
                    // any of the object's fields; a null listener is written as a null binder.
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(Stub.TRANSACTION_registerProgressListener, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult unregisterProgressListener(IOneDmProgressListener listener) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterProgressListener, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult ackProgress(long epoch, long order) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // epoch and order go in as two consecutive longs, and only their positions,
                    // not their names, tie them to the stub's reads.
                    data.writeLong(epoch);
                    data.writeLong(order);
                    this.mRemote.transact(Stub.TRANSACTION_ackProgress, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult pauseAll(OneDmIds ids) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, ids, 0);
                    this.mRemote.transact(Stub.TRANSACTION_pauseAll, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult resumeAll(OneDmIds ids) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, ids, 0);
                    this.mRemote.transact(Stub.TRANSACTION_resumeAll, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public OneDmResult removeAll(OneDmIds ids, boolean deleteFiles) throws RemoteException {
                OneDmResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // ids goes first with its flag, followed by the deleteFiles int, matching the
                    // order onTransact reads them.
                    _Parcel.writeTypedObject(data, ids, 0);
                    data.writeInt(deleteFiles ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_removeAll, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, OneDmResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Inert implementation: every result method returns null, getApiLevel and checkAccess return
     * 0, and asBinder returns null, so it has no binder to hand to another process. Code that uses
     * it must treat null as no answer.
     */
    class Default implements IOneDmService {
        @Override
        public int getApiLevel() throws RemoteException {
            return 0;
        }

        @Override
        public OneDmResult connect(IBinder clientToken, String clientPackage, int sdkLevel) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult requestAccess(long permissions) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult getActive() throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult getDownloads(int statusMask) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult getDownload(String id) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult add(OneDmRequest request, OneDmDescriptor torrentFile) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult pause(String id) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult resume(String id) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult remove(String id, boolean deleteFiles) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult getFile(String id) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult checkFolderAccess(String path) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult requestFolderAccess(String path) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult refreshLink(String id, OneDmRequest request, boolean start) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult addAll(OneDmBatch batch) throws RemoteException {
            return null;
        }

        @Override
        public long checkAccess(long permissions) throws RemoteException {
            // A zero mask, with no permission bits set.
            return 0L;
        }

        @Override
        public OneDmResult registerProgressListener(IOneDmProgressListener listener) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult unregisterProgressListener(IOneDmProgressListener listener) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult ackProgress(long epoch, long order) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult pauseAll(OneDmIds ids) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult resumeAll(OneDmIds ids) throws RemoteException {
            return null;
        }

        @Override
        public OneDmResult removeAll(OneDmIds ids, boolean deleteFiles) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    // Parcelables are written with a leading int flag: 1 if present, 0 for null.
    class _Parcel {
        /**
         * Reads the flag int first. When the flag is non-zero, the creator reads the object's
         * fields from the same position; when it is 0, nothing more is consumed and the next read
         * starts at the following value. For example, a null request followed by a present
         * descriptor appears as 0, then 1, then the descriptor's fields.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            return 0 != parcel.readInt() ? creator.createFromParcel(parcel) : null;
        }

        /**
         * flags is passed through to writeToParcel unchanged: Proxy passes 0 for arguments and
         * onTransact passes 1 for results.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
            if (value != null) {
                // The 1 must precede the fields so that readTypedObject knows to call the creator.
                // Without it, every later read in the parcel would be shifted by one int.
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
