/*
 * Declares the Halo extension of one permanent authorization code; chained accessors make each
 * setter return the object, so several fields can be set in one expression.
 */
package site.melvitro.lywqPluginAuth.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A permanent authorization code; its metadata name is the code.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "PermanentAuthCode", group = "lywqPluginAuth.melvitro.site",
    version = "v1alpha1", singular = "permanentAuthCode", plural = "permanentAuthCodes")
public class PermanentAuthCode extends AbstractExtension {

    private String code;

    private String pluginKey;

    private String channel;

    private String authUser;

    private String authTime;

    /**
     * Holds the name of a Status constant as text; a freshly created batch reads back as PENDING
     * in the admin tests.
     */
    private String status;

    public enum Status {
        PENDING, USED
    }
}
