// Stand-in for the other module's approval form export: the persons go into one .lrmx file (XML: a Persons
// element holding a Person element each, whose children are the Person.FIELDS) or into one Word file, kept as
// temporary files whose download URL is returned.
package kd.sihc.soebs.business.domain.appointeditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

public class AppointEditorHelper {
    private static final Log LOG = LogFactory.getLog(AppointEditorHelper.class);

    public static String appointEditorUrl(List<Person> persons) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("Persons");
            doc.appendChild(root);
            for (Person person : persons) {
                Element element = doc.createElement("Person");
                root.appendChild(element);
                for (String field : Person.FIELDS) {
                    Element value = doc.createElement(field);
                    value.setTextContent(person.value(field) == null ? "" : person.value(field));
                    element.appendChild(value);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return save("任免审批表.lrmx", out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A table of the form's values for each person; empty when the file cannot be made. */
    public static String appointEditorWordUrl(List<Person> persons) {
        try (XWPFDocument doc = new XWPFDocument()) {
            for (Person person : persons) {
                doc.createParagraph().createRun().setText("干部任免审批表");
                XWPFTable table = doc.createTable(Person.FIELDS.length, 2);
                for (int i = 0; i < Person.FIELDS.length; i++) {
                    table.getRow(i).getCell(0).setText(Person.FIELDS[i]);
                    table.getRow(i).getCell(1).setText(person.value(Person.FIELDS[i]) == null ? "" : person.value(Person.FIELDS[i]));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            return save("任免审批表.docx", out);
        } catch (Exception e) {
            LOG.error("appointEditorWordUrl error", e);
            return "";
        }
    }

    private static String save(String name, ByteArrayOutputStream out) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 5000);
    }
}
