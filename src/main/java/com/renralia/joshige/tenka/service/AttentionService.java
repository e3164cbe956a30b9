package com.renralia.joshige.tenka.service;

import com.renralia.joshige.tenka.delegate.ActivityServiceDelegate;
import java.util.HashMap;

/**
 * Asks the server for the latest version of the app.
 */
public class AttentionService {
    public void execute(final ActivityServiceDelegate<HashMap<String, Integer>> delegate) {
    }
}
