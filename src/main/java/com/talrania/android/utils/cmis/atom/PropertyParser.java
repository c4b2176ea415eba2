/*
 * Base SAX handler that gathers CMIS property values and resolves choice display names, leaving
 * each value's use to subclasses. startProperty records the definition id and element name of a
 * property element, handleValue turns each value inside it into a Property and always passes the
 * value to applyValue, and endProperty clears that state. For choices, handleChoice marks a choice
 * selected when a value equals choiceId, and the next displayName is passed to applyDisplayName
 * before endChoice resets the choice fields.
 */
package com.talrania.android.utils.cmis.atom;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.xml.XmlElementHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public abstract class PropertyParser extends XmlElementHandler
{
   /**
    * Null when built with createList false; values then go only to applyValue, and findProperty
    * returns null.
    */
   protected List<Property> properties = null;
   protected boolean        inProperty = false;
   protected boolean        inChoice = false;
   protected boolean        choiceSelected = false;
   protected String         propertyDefinitionId = null;
   protected String         propertyName = null;
   protected String         choiceId = null;

   /**
    * Equality and hashing ignore the case of the definition id and look at nothing else, so two
    * properties that differ only in value or label are equal.
    */
   public static class Property implements Serializable, Comparable
   {
      private final String definitionId, label;
      private final String value;

      public Property(String definitionId, String label, String value)
      {
         this.definitionId = definitionId;
         this.label = label;
         this.value = value;
      }

      public int compareById(Property p)
      {
         return this.definitionId.compareTo(p.definitionId);
      }

      public String getDefinitionId()
      {
         return this.definitionId;
      }

      public String getLabel()
      {
         return this.label;
      }

      public String getValue()
      {
         return this.value;
      }

      @Override
      public int compareTo(Object another)
      {
         // Throws ClassCastException for anything but a Property.
         return compareById((Property) another);
      }

      @Override
      public boolean equals(Object o)
      {
         return  (o == this) ||
                 (o instanceof Property && this.definitionId.equalsIgnoreCase(((Property)o).definitionId));
      }

      @Override
      public int hashCode()
      {
         return StringUtils.hashIgnoreCase(definitionId);
      }

      @Override
      public String toString()
      {
         return this.definitionId + " [" + this.label +  "]: " + this.value;
      }
   }

   protected PropertyParser(List<Property> properties)
   {
      // The caller's list is stored, so collected properties are appended to it.
      this.properties = properties;
   }

   protected PropertyParser(boolean createList)
   {
      if (createList)
        properties = new ArrayList<>(30);
   }

   public Property findProperty(String propertyName)
   {
      if (properties != null)
      {
         for (Property p : properties)
         {
            // Matches by suffix, ignoring case: "name" finds a property with id "cmis:name". On
            // several matches, the first in list order is returned.
            if (StringUtils.endsWithIgnoreCase(p.getDefinitionId(), propertyName))
               return p;
         }
      }

      return null;
   }

   public List<Property> getProperties()
   {
      return this.properties;
   }

   protected boolean handleValue(String qName, String value)
   {
      // Returns true for any value element, even outside a property, so callers stop handling it.
      // For example, a propertyString with definition id cmis:name and value Report yields
      // Property("cmis:name", "propertyString", "Report").
      if (qNameMatches(qName,"value"))
      {
         if (inProperty && properties != null)
           properties.add(new Property(propertyDefinitionId, propertyName, value));

         applyValue(qName, value);
         return true;
      }
      return false;
   }

   protected boolean startProperty(String qName, Attributes atts)
   {
      if (qNameMatches(qName, "propertyString") ||
          qNameMatches(qName, "propertyDateTime") ||
          qNameMatches(qName, "propertyInteger") ||
          qNameMatches(qName, "propertyBoolean") ||
          qNameMatches(qName, "propertyId") ||
          qNameMatches(qName, "propertyUri") ||
          qNameMatches(qName, "property"))
      {
         // The element name becomes the label of each Property added until endProperty runs.
         propertyDefinitionId = getAttribute(atts,"propertyDefinitionId");
         inProperty  = true;
         propertyName = qName;
         return true;
      }
      return false;
   }

   abstract protected void applyValue(String qName, String value);

   protected boolean endProperty(String qName)
   {
      if (qNameMatches(qName, "propertyString") ||
         qNameMatches(qName, "propertyDateTime") ||
         qNameMatches(qName, "propertyInteger") ||
         qNameMatches(qName, "propertyBoolean") ||
         qNameMatches(qName, "propertyId") ||
         qNameMatches(qName, "propertyUri") ||
         qNameMatches(qName, "property"))
      {
         inProperty = false;
         propertyName = null;
         return true;
      }

      return false;
   }

   protected boolean endChoice(String qName)
   {
      // A choice closes at the end of propertyId, or at displayName once a value was selected.
      if (inChoice && (qNameMatches(qName, "propertyId") || (choiceSelected && qNameMatches(qName,"displayName"))))
      {
         choiceSelected = false;
         inChoice = false;
         choiceId = null;
         return true;
      }

      return false;
   }

   protected boolean handleChoice(String qName, String value)
   {
      // inChoice and choiceId are set outside these methods; a value that does not match is still
      // consumed, and the method returns true.
      if (inChoice)
      {
         if (qNameMatches(qName, "value"))
         {
            if (value != null && value.equals(choiceId))
               choiceSelected = true;
            return true;
         }
         else if (choiceSelected && qNameMatches(qName,"displayName"))
         {
            applyDisplayName(qName, value);
            endChoice(qName);
            return true;
         }
      }

      return false;
   }

   abstract protected void applyDisplayName(String qName, String value);
  

   protected boolean isInPropertyValue(String qName)
   {
      return inProperty && qNameMatches(qName, "value");
   }

   protected boolean isChoiceElement(String qName)
   {
      // Counts the choice element itself, values inside an active choice, and displayName after a
      // selection.
      return (inChoice && qNameMatches(qName, "value")) ||
             qNameMatches(qName, "choice") ||
             (choiceSelected && qNameMatches(qName, "displayName"));
   }
 
}
