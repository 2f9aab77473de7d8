package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Collectors the streams of the application need.
 */
public class CollectorsUtil {

    private CollectorsUtil() {
    }

    /** Sums the BigDecimal the mapper gives for each element; a null counts as zero. */
    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        // Starting from zero makes an empty stream sum to zero. Mapping null to zero keeps
        // BigDecimal::add from throwing.
        return Collectors.reducing(BigDecimal.ZERO, element -> {
            BigDecimal value = mapper.apply(element);
            return value == null ? BigDecimal.ZERO : value;
        }, BigDecimal::add);
    }
}
