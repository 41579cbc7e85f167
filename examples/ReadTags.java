import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.milerio.reader.IReader.MemoryBank;
import com.milerio.reader.IReader.Tag;
import com.milerio.reader.vup.TCPClient;

import java.util.List;

/**
 * Connects to reader RD01 of stubs/rfid/world.txt, lists its 6C tags with their TID, writes user
 * memory of the first and reads it back.
 */
public class ReadTags {
    static <T> T check(String what, APIResponse<T> response) {
        if (!response.isSuccess()) {
            throw new IllegalStateException(what + ": " + response.getErrorMessage());
        }
        return response.result();
    }

    public static void main(String[] args) {
        IReader reader = new TCPClient("127.0.0.1", 9090);
        check("connect", reader.connect());
        try {
            byte[] password = new byte[4];
            // each tag with 4 words of its TID bank, from word 0
            List<Tag> tags = check("list", reader.list6C(MemoryBank.TIDMemory, (byte) 0, 4, password));
            tags.forEach(System.out::println);

            byte[] epc = tags.get(0).EPC;
            byte[] data = {(byte) 0xCA, (byte) 0xFE, 0x12, 0x34};
            check("write", reader.write6C(MemoryBank.UserMemory, (byte) 0, epc, data, password));
            System.out.println(check("read", reader.read6C(MemoryBank.UserMemory, (byte) 0, 2, epc, password)));
        } finally {
            reader.disconnect();
        }
    }
}
