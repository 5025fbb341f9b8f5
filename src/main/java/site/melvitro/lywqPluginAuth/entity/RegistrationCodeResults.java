package site.melvitro.lywqPluginAuth.entity;

import lombok.Data;

/**
 * The JSON answer of the remote registration-code check.
 */
@Data
public class RegistrationCodeResults {

    private Integer code;

    private String msg;

    private Object data;
}
