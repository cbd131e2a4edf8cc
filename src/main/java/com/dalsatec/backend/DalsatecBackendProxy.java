package com.dalsatec.backend;

import org.json.JSONObject;

/**
 * The IVR platform's interface for a backend proxy: it hands callBackend the call's input and
 * reads the returned fields.
 */
public interface DalsatecBackendProxy {

	JSONObject callBackend(JSONObject input);
}
