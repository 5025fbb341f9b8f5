/*
 * Carries the uniform answer of the plugin's handlers and its own licence client; the static
 * factories fill in the code, so callers need not pass 200 or 500 by hand.
 */
package site.melvitro.lywqPluginAuth.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON answer of the plugin's handlers: code 200 on success, 500 on failure.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultsVO {

    public static final int SUCCESS = 200;

    public static final int FAILURE = 500;

    private Integer code;

    private String msg;

    private Object data;

    public static ResultsVO success(String msg) {
        return new ResultsVO(SUCCESS, msg, null);
    }

    public static ResultsVO success(String msg, Object data) {
        return new ResultsVO(SUCCESS, msg, data);
    }

    /**
     * Answers from this factory carry no data, only the message.
     */
    public static ResultsVO failure(String msg) {
        return new ResultsVO(FAILURE, msg, null);
    }
}
