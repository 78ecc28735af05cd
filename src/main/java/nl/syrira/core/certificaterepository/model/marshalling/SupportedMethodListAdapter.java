package nl.syrira.core.certificaterepository.model.marshalling;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

import nl.syrira.core.certificaterepository.service.unmarshalling.SupportedMethod;

/**
 * Adapter to marshal and unmarshal a list of supported methods for JAXB.
 */
public class SupportedMethodListAdapter extends XmlAdapter<ListOfDestinationWithSupportedMethods, TreeMap<String, ArrayList<SupportedMethod>>> {
    /**
     * Adapts a {@code ListOfDestinationWithSupportedMethods} object to a
     * {@code TreeMap<String,ArrayList<SupportedMethod>>} for unmarshalling purposes.
     *
     * @param listOfDestinationWithSupportedMethods which methods are unmarshalled
     * @return map with supported methods per destination
     * @throws Exception to signal failures
     */
    @Override
    public TreeMap<String, ArrayList<SupportedMethod>> unmarshal(ListOfDestinationWithSupportedMethods listOfDestinationWithSupportedMethods) throws Exception {
        // TreeMap keeps destinations sorted by name and rejects a null name with a
        // NullPointerException.
        TreeMap<String, ArrayList<SupportedMethod>> map = new TreeMap<>();
        for (DestinationWithSupportedMethods e : listOfDestinationWithSupportedMethods.getList()) {
            // If two entries share a name, the later one replaces the earlier one. The list is
            // stored as is, not copied.
            map.put(e.getName(), e.getList());
        }
        return map;
    }

    /**
     * Adapts a {@code TreeMap<String,ArrayList<SupportedMethod>>} to a {@code ListOfDestinationWithSupportedMethods}
     * object for marshalling purposes.
     *
     * @param map with supported methods per destination
     * @return {@code ListOfDestinationWithSupportedMethods} object
     * @throws Exception to signal failures
     */
    @Override
    public ListOfDestinationWithSupportedMethods marshal(TreeMap<String, ArrayList<SupportedMethod>> map) throws Exception {
        return new ListOfDestinationWithSupportedMethods(map);
    }

}
