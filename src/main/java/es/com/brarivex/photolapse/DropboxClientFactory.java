package es.com.brarivex.photolapse;

import d.b.a.x.a;

/**
 * Builds a Dropbox API v2 client from a user's access token. Each call returns a new client.
 */
public class DropboxClientFactory {

    /**
     * Crear el cliente Dropbox API V2
     *
     * @param accessToken token de acceso de un usuario de Dropbox
     * @return cliente Dropbox API V2
     */
    public static a createClient(String accessToken) {
        // Crear el configuration de la petición
        d.b.a.h requestConfig = new d.b.a.h("dropbox/sample-app", "en_US");

        // Crear el cliente Dropbox API V2
        return new a(requestConfig, accessToken);
    }
}
