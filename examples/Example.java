/*
 * Builds a string expression that trims its input and appends "!", formats it to text with the
 * default formatter, parses that text back and evaluates the parsed copy on a padded string. It
 * then builds a context map schema with a string entry and an integer range of 0 to 150, evaluates
 * it on a JSON text and prints the captured JSON and the age entry's error flag.
 */
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.StringExpression;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;

/**
 * The README's example: an expression to text and back, and a small schema evaluated on a JSON text.
 */
public class Example {

    public static void main(String[] args) {
        StringExpression<String> shout = Expressions.thisString().trim().append("!");
        String text = ParsableFormatter.DEFAULT.format(shout);
        Expression<Object, Object> parsed = ParsableFormatter.DEFAULT.newParser().parseExpression(text);
        System.out.println(text + " -> " + parsed.evaluate("  hello "));

        SchemaNob nob = SchemaNob.newContextMapSchema();
        nob.addString("Name", TypedKey.of("name"));
        nob.addRange("Age", TypedKey.<Integer>of("age"), 0, 150);
        ContextSchema schema = nob.build();
        // Age 200 is above the range maximum of 150, so the range rule marks "/age" as an error
        // and sets its output to null.
        SchemaSession session = schema.evaluate("{\"name\": \"Ann\", \"age\": 200}");
        System.out.println(session.captureJson() + ", age in error: " + session.selectEntry("/age").isError());
    }
}
