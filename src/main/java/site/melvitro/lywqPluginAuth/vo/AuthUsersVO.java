package site.melvitro.lywqPluginAuth.vo;

import lombok.Builder;
import lombok.Value;

/**
 * A user who holds authorization logs.
 */
@Value
@Builder
public class AuthUsersVO {

    String displayName;

    String name;
}
