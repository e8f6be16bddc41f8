/*
 * Hands the BitMatrix config and ResultPoint samples to RecordManager with kind fixed at 2. It
 * keeps the enabled flag, offset and limit as public final fields, set once at construction.
 */
package app.layer;

import app.data.RecordManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.ResultPoint;

/**
 * Record manager of kind 2 with a flag and two integer settings.
 */
public final class GatedLayer extends RecordManager {

    public final boolean enabled;

    public final int offset;

    public final int limit;

    public GatedLayer(BitMatrix config, ResultPoint[] samples, final boolean enabled, final int offset, final int limit) { 
        super(config, samples, 2); 
        this.enabled = enabled;
        this.offset = offset;
        this.limit = limit;
    }

}
