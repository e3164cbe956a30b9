package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.util.SettlementService;

/**
 * Reports a settlement to its callback URL.
 */
public class SettlementAsyncTask {
    private final SettlementService settlementService;

    public SettlementAsyncTask(SettlementService settlementService) {
        this.settlementService = settlementService;
    }

    public void execute(final TaskDelegate<String> delegate) {
    }
}
