package es.com.brarivex.photolapse;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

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
    public static DbxClientV2 createClient(String accessToken) {
        // Crear el configuration de la petición
        DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox/sample-app", "en_US");

        // Crear el cliente Dropbox API V2
        return new DbxClientV2(requestConfig, accessToken);
    }
}
