// Stand-in for the kd.bos host platform (see README): new record ids.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId(String table) {
        return NEXT.incrementAndGet();
    }
}
