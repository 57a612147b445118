/* Stand-in for the host's binder interface of the plug-in's service: the host hands commands to the plug-in through it (not part of the plug-in). */
package cooperation.qlink;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQlinkService extends IInterface {

    void sendMsg(SendMsg msg) throws RemoteException;

    abstract class Stub extends Binder implements IQlinkService {

        public Stub() {
            attachInterface(this, IQlinkService.class.getName());
        }

        public static IQlinkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IQlinkService) binder.queryLocalInterface(IQlinkService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
