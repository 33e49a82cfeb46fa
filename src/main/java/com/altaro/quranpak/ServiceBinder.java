package com.altaro.quranpak;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; clients in this process cast it to the service's class.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
