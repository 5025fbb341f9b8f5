/*
 * Declares the Halo extension that records a user holding a permanent authorization of one plugin,
 * with chained setters; the admin listing of permanent users filters these by pluginKey.
 */
package site.melvitro.lywqPluginAuth.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A user who holds a permanent authorization of a plugin.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "PermanentAuthUser", group = "lywqPluginAuth.melvitro.site",
    version = "v1alpha1", singular = "permanentAuthUser", plural = "permanentAuthUsers")
public class PermanentAuthUser extends AbstractExtension {

    private String id;

    private String pluginKey;

    private String authUser;

    private String authTime;
}
