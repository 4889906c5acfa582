// Stand-in for the other module's .lrmx reader: the first Person element of the file behind the URL (see
// AppointEditorHelper for the layout), or null when the file holds none.
package kd.sihc.soebs.business.formservice;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.fileservice.FileServiceFactory;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

public class AppEdiFormService {
    public Person buildPersonObj(String fileUrl) throws Exception {
        String path = fileUrl.substring(fileUrl.indexOf("path=") + 5);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            NodeList persons = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("Person");
            if (persons.getLength() == 0) {
                return null;
            }
            Person person = new Person();
            NodeList values = persons.item(0).getChildNodes();
            for (int i = 0; i < values.getLength(); i++) {
                Node value = values.item(i);
                if (value instanceof Element) {
                    person.value(value.getNodeName(), value.getTextContent().trim());
                }
            }
            return person;
        }
    }
}
