/* Заглушка устройства для хоста Robolectric: настоящий pipe кодер → LiveService. */
package com.pridenix.ltzapis;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** Канал кодер → LiveService: настоящий pipe (FIFO), а не файл, как у хоста. */
@Implements(ParcelFileDescriptor.class)
public class DevicePipe extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File f = File.createTempFile("ltz", ".fifo");
        f.delete();
        try { new ProcessBuilder("mkfifo", f.getPath()).start().waitFor(); } catch (InterruptedException e) { throw new IOException(e); }
        // чтение открывается, когда откроют запись
        CompletableFuture<ParcelFileDescriptor> rd = CompletableFuture.supplyAsync(() -> {
            try { return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY); } catch (IOException e) { throw new RuntimeException(e); }
        });
        ParcelFileDescriptor wr = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_WRITE_ONLY);
        return new ParcelFileDescriptor[] {rd.join(), wr};
    }
}
