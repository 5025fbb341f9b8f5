package site.melvitro.lywqPluginAuth.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label and value pair: a plugin option, or a channel from the settings.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OptionVO {

    private String label;

    private String value;
}
