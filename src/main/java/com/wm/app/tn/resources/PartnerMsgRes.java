/*
 * Supplies the partner profile message texts under numeric string keys, served by the standard
 * ResourceBundle lookup. These include the texts for signing, validation and trading partner
 * agreements. getContents hands ListResourceBundle the key/value pairs it indexes. Keys are scoped
 * to this bundle: "5002" and "5029" also appear in the document bundle with verification texts,
 * but here they hold signing texts, so a caller must load the bundle that matches the message it
 * wants. In "4099" the second placeholder is appended right after "profile", so "partner" and "s"
 * give "Errors found in the partner profiles".
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable content of the partner profile messages.
 * @see java.util.ListResourceBundle
 */
public class PartnerMsgRes extends ListResourceBundle {
    /**
     * Get the contents of this localized text bundle
     * @return Object[][] contents
     */
     @Override
     public Object[][] getContents() {
        // Returns the same static array on every call, so instances share it, and changing an
        // element would change the text for all of them. Each row is a pair: ListResourceBundle
        // takes the first element as the String key and the second as the value, and rejects null
        // in either place when it builds the lookup. Placeholders {0} to {2} stand for the
        // caller's arguments by index. For example, "6046" with "P", "1" and "2" reads "Sender P
        // of the trading partner agreement has ID 1 in the import and ID 2 on this system. The ID
        // is mapped."
        return contents;
     }

    /** The localized messages */
     static final Object contents[][] = {
        { "3026", "User {0} added to the enterprise profile." },
        { "4056", "Error validating the profile. See the server log for details." },
        { "4057", "User account {0} deleted." },
        { "4058", "A profile named {0} already exists." },
        { "4099", "Errors found in the {0} profile{1}" },
        { "4249", "The document type for validating the standard profile fields does not exist." },
        { "4250", "The document type for validating the profile does not exist." },
        { "4251", "The document type for validating the extended profile fields does not exist." },
        { "4252", "Extended field {0} is not imported: partner {1} does not exist." },
        { "4281", "Partner {0} does not exist. Its certificates are not imported." },
        { "4289", "Error saving the profile groups of partner {0}." },
        { "4290", "No enterprise profile is being imported and none exists on this server." },
        { "4298", "A deleted profile named {0} exists. Use the force option to replace it." },
        { "4303", "Extended field {0} is not imported: field group {1} does not exist." },
        { "4304", "Profile {0} is not imported: contact type {1} does not exist." },
        { "4305", "Profile {0} is not imported: external ID type {1} does not exist." },
        { "4306", "Profile {0} is not imported: profile group {1} does not exist." },
        { "4337", "No functional permissions to add were given." },
        { "4339", "Data level security rule {0} already exists." },
        { "4340", "Role {0} is already assigned to the data level security rule." },
        { "4343", "Error adding the functional permission." },
        { "4345", "The list of functional permissions to add is empty." },
        { "4429", "Enterprise profile {0} ({1}) cannot replace the existing enterprise profile, which has another name." },
        { "4430", "An enterprise profile already exists. Enterprise profile {0} ({1}) is not imported." },
        { "4431", "Data level security rule {0}: role {1} has no permissions." },
        { "4432", "Data level security rule {0} has no role." },
        { "4433", "Data level security rule {0}: partner {1} does not exist." },
        { "4434", "Data level security rule {0}: document type {1} does not exist." },
        { "4435", "Data level security rule {0}: processing rule {1} does not exist." },
        { "4436", "A deleted profile with this ID exists. Use the force option to replace it." },
        { "4464", "Extended field {0} of field group {1} does not exist." },
        { "5002", "Signing service {0} failed: {1}" },
        { "5003", "Signing failed." },
        { "5016", "Signing document type {0}, document {1}, with service {2}." },
        { "5021", "Document type {0} has no signing service." },
        { "5022", "No signing service." },
        { "5027", "Document type {0} has no signing service. The document is not signed." },
        { "5028", "Document type {0} signed by service {1} in {2} ms." },
        { "5029", "Signing succeeded." },
        { "6003", "Error updating the trading partner agreement." },
        { "6004", "Trading partner agreement error." },
        { "6028", "The trading partner agreement has no data schema." },
        { "6029", "The trading partner agreement has no data." },
        { "6030", "Error validating the trading partner agreement data." },
        { "6032", "A trading partner agreement with the same sender, receiver and agreement ID already exists." },
        { "6033", "The trading partner agreement does not exist." },
        { "6034", "The control number is required." },
        { "6035", "The agreement data is required." },
        { "6036", "The trading partner agreement is agreed and its data is immutable, so it cannot be changed." },
        { "6037", "Error updating the control number." },
        { "6038", "More than one trading partner agreement was updated." },
        { "6039", "Error encoding the agreement data." },
        { "6040", "Error decoding the agreement data." },
        { "6041", "The control number must be a number." },
        { "6042", "Trading partner agreement {0} does not exist." },
        { "6044", "Sender {0} of the trading partner agreement does not exist." },
        { "6045", "Receiver {0} of the trading partner agreement does not exist." },
        { "6046", "Sender {0} of the trading partner agreement has ID {1} in the import and ID {2} on this system. The ID is mapped." },
        { "6047", "Receiver {0} of the trading partner agreement has ID {1} in the import and ID {2} on this system. The ID is mapped." },
        { "6050", "Sender {0} of the archive schedule does not exist." },
        { "6051", "Receiver {0} of the archive schedule does not exist." },
        { "6052", "Sender {0} of the archive schedule has ID {1} in the import and ID {2} on this system. The ID is mapped." },
        { "6053", "Receiver {0} of the archive schedule has ID {1} in the import and ID {2} on this system. The ID is mapped." },
        { "6069", "The TPATemplate cache is not available." },
        { "6071", "Error adding a trading partner agreement template to the cache: {0}" },
        { "6072", "Error reading a trading partner agreement template from the cache: {0}" },
        { "6073", "Error removing a trading partner agreement template from the cache: {0}" },
        { "7002", "Document type {0} has no validation service." },
        { "7003", "No validation service." },
        { "7005", "Document type {0} has no validation service. The document is not validated." },
        { "7006", "Document type {0} validated by service {1} in {2} ms." },
        { "7007", "Validation succeeded." },
        { "7009", "Validating document type {0}, document {1}, with service {2}." },
        { "7013", "Validation service {0} failed: {1}" },
        { "7014", "Validation failed." },
        { "7017", "Validation service {0} stopped the processing: {1}" },
        { "8252", "Extended field {0} of field group {1} is ignored for partner {2}." },
    };
}
