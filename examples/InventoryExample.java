import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Inventory example: builds an RfidSystem from a reader config and a port config, runs inventory
 * for a few seconds, prints each new tag as it is reported, then the tag list and the exported
 * file.
 *
 * Arguments: [reader config] [port config] [seconds], by default
 * "Reader#type='R2000',ch=1" "TCP#ip='127.0.0.1',port=4001" 3
 */
public class InventoryExample {
    public static void main(String[] args) throws Exception {
        String readerConfig = args.length > 0 ? args[0] : "Reader#type='R2000',ch=1";
        String portConfig = args.length > 1 ? args[1] : "TCP#ip='127.0.0.1',port=4001";
        // A non-numeric third argument ends the program with a NumberFormatException.
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 3;

        // The port reports CONNECTED through portEvent, which may run on another thread. Inventory
        // starts only after that event, or the program gives up after 10 seconds.
        CountDownLatch connected = new CountDownLatch(1);
        // RfidManager reports a tag it lists for the first time as a response to inventory
        IRfidEvent rfidEvent = (reader, type, cmd, param, obj) -> {
            if (type == BaseAck.RESPONSE_TYPE_RESPONSE && cmd == BaseCmd.RFID_CMD_INVENTORY && param == null && obj instanceof TagItem) {
                System.out.println("new tag: " + ((TagItem) obj).getTextEpc());
            }
        };
        IPortEvent portEvent = (portType, even, index, extra, info) -> {
            System.out.println("port " + portType + ": " + even);
            if (even == EPortEven.PORT_EVENT_CONNECTED) connected.countDown();
        };

        Context context = new Context();
        RfidSystem system = new RfidSystem(context, readerConfig, portConfig, rfidEvent, portEvent);
        if (!connected.await(10, TimeUnit.SECONDS)) {
            System.err.println("port not connected");
            System.exit(1);
        }
        system.start();
        // The multiplication is done in long, so a large seconds value cannot overflow int. For
        // example, 3 gives 3000 ms.
        Thread.sleep(seconds * 1000L);
        system.stop();
        // Gives the replies already in flight time to arrive before the list is read.
        Thread.sleep(300);

        RfidManager manager = system.getRfidManager();
        System.out.println("tags: " + manager.getList().size());
        for (TagItem tag : manager.getList()) {
            System.out.println(tag.getTextEpc() + "  count " + tag.count);
        }
        System.out.println("exported to " + manager.exportToFile(context, manager.getList()));
        system.getPortManager().getPort().disconnect();
        // Ends the process even if port or worker threads are still running.
        System.exit(0);
    }
}
