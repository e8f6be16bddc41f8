// Stands in for the image loader's DefaultConfigurationFactory (Universal Image Loader 1.8.6,
// renamed b2.a_2 by R8): createExecutor, handed on to the library's.
package b2;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.concurrent.ExecutorService;

public final class a_2 {

    // A pool of poolSize threads of the given priority; type is the queue order's ordinal plus
    // one, so 1 is first in, first out.
    public static ExecutorService a(int poolSize, int priority, int type) {
        return (ExecutorService) DefaultConfigurationFactory.createExecutor(poolSize, priority, QueueProcessingType.values()[type - 1]);
    }
}
