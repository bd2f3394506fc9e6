/*
 * Sends a GraphQL mutation that creates a user from five required strings and reads back the
 * stored record. The constructor and Builder both reject null for all five inputs. Variables keeps
 * them as fields for the marshaller and as an ordered map for valueMap. composeRequestBody passes
 * this object to OperationRequestBodyComposer; parse runs the reply through
 * SimpleOperationResponseParser, which uses Data.DataMapper and, for the single insertUser object,
 * InsertUser.InsertUserMapper. Inputs and outputs differ in nullability: firstName, lastName and
 * role must be sent, yet the returned record may have them null.
 */
package it.welnolia;

import app.model.FieldType;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RegisterUserMutation implements Mutation<RegisterUserMutation.Data, RegisterUserMutation.Data, RegisterUserMutation.Variables> {
    /**
     * Fixed identifier returned by operationId(); it does not depend on the values passed in.
     */
    public static final String OPERATION_ID = "262aa1f9c80a70340185144df9e57caa7198160489489a58c48ffde0c4560c68";

    /**
     * All five variables are declared String! and become the fields of one user input object. The
     * reply selects seven fields, in the order InsertUser.$responseFields reads them.
     */
    public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify("mutation RegisterUser($username: String!, $firstName: String!, $lastName: String!, $email: String!, $role: String!) {\n  insertUser(user: {username: $username, firstName: $firstName, lastName: $lastName, email: $email, role: $role}) {\n    __typename\n    id\n    firstName\n    lastName\n    username\n    email\n    role\n  }\n}");

    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override public String name() {
            return "RegisterUser";
        }
    };

    private final Variables variables;

    /**
     * Checks all five inputs before Variables is built, so a failure leaves no half-built
     * mutation. The first null, in this order, is the one reported.
     */
    public RegisterUserMutation(String username, String firstName, String lastName, String email, String role) {
        Utils.checkNotNull(username, "username == null");
        Utils.checkNotNull(firstName, "firstName == null");
        Utils.checkNotNull(lastName, "lastName == null");
        Utils.checkNotNull(email, "email == null");
        Utils.checkNotNull(role, "role == null");
        variables = new Variables(username, firstName, lastName, email, role);
    }

    @Override public String operationId() {
        return OPERATION_ID;
    }

    @Override public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    /**
     * Identity, because both data type parameters of Mutation are Data here.
     */
    @Override public RegisterUserMutation.Data wrapData(RegisterUserMutation.Data data) {
        return data;
    }

    @Override public RegisterUserMutation.Variables variables() {
        return variables;
    }

    /**
     * A new DataMapper on each call; its only field is an InsertUserMapper, which holds no state.
     */
    @Override public ResponseFieldMapper<RegisterUserMutation.Data> responseFieldMapper() {
        return new RegisterUserMutation.Data.DataMapper();
    }

    @Override public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * Lets the caller choose whether to ask for automatic persisted queries and whether to include
     * the document text; the overloads without these flags use false and true.
     */
    @Override public ByteString composeRequestBody(boolean autoPersistQueries,
                                            boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    /**
     * The other parse overloads all end here, filling in ScalarTypeAdapters.DEFAULT or wrapping a
     * ByteString in a Buffer first.
     */
    public Response<RegisterUserMutation.Data> parse(BufferedSource source,
                                                ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    public ByteString composeRequestBody() {
        return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    public Response<RegisterUserMutation.Data> parse(BufferedSource source) throws IOException {
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    /**
     * Copies body into a fresh Buffer, which the parser then reads to its end.
     */
    public Response<RegisterUserMutation.Data> parse(ByteString body,
                                                ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return parse(new Buffer().write(body), scalarTypeAdapters);
    }

    public Response<RegisterUserMutation.Data> parse(ByteString body) throws IOException {
        return parse(body, ScalarTypeAdapters.DEFAULT);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields start null and are checked only in build. Setters may therefore be called in any
     * order and any number of times, and the last value wins.
     */
    public static final class Builder {
        private String username;

        private String firstName;

        private String lastName;

        private String email;

        private String role;

        Builder() {
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder role(String role) {
            this.role = role;
            return this;
        }

        /**
         * Checks run in the same order as in the constructor. A builder missing several values
         * reports username first, then firstName, and so on.
         */
        public RegisterUserMutation build() {
            Utils.checkNotNull(username, "username == null");
            Utils.checkNotNull(firstName, "firstName == null");
            Utils.checkNotNull(lastName, "lastName == null");
            Utils.checkNotNull(email, "email == null");
            Utils.checkNotNull(role, "role == null");
            return new RegisterUserMutation(username, firstName, lastName, email, role);
        }
    }

    /**
     * Keeps the five inputs twice: as fields that the getters return and the marshaller writes,
     * and as a map for valueMap. Only the constructor fills either, so the two cannot drift apart.
     */
    public static final class Variables extends Operation.Variables {
        private final String username;

        private final String firstName;

        private final String lastName;

        private final String email;

        private final String role;

        /**
         * The insertion order of this LinkedHashMap fixes the key order that valueMap() exposes:
         * username, firstName, lastName, email, role.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(String username, String firstName,
                  String lastName, String email, String role) {
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.role = role;
            this.valueMap.put("username", username);
            this.valueMap.put("firstName", firstName);
            this.valueMap.put("lastName", lastName);
            this.valueMap.put("email", email);
            this.valueMap.put("role", role);
        }

        public String username() {
            return username;
        }

        public String firstName() {
            return firstName;
        }

        public String lastName() {
            return lastName;
        }

        public String email() {
            return email;
        }

        public String role() {
            return role;
        }

        /**
         * A read-only view; callers cannot add, change or remove variables through it.
         */
        @Override public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
        }

        @Override public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                // Key names written here must match the variable names in QUERY_DOCUMENT and in
                // the argument map of Data.$responseFields.
                @Override public void marshal(InputFieldWriter writer) throws IOException {
                    writer.writeString("username", username);
                    writer.writeString("firstName", firstName);
                    writer.writeString("lastName", lastName);
                    writer.writeString("email", email);
                    writer.writeString("role", role);
                }
            };
        }
    }

    /**
     * Root of the reply: a single insertUser object, which may be null since its field entry is
     * marked optional.
     */
    public static class Data implements Operation.Data {
        final InsertUser insertUser;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * Mirrors the nested input object "user: {...}" from the document, with each entry
         * pointing at a variable by name; the UnmodifiableMapBuilder sizes 1, 5 and 2 are the entry counts of each
         * level.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("insertUser", "insertUser", new UnmodifiableMapBuilder(1)
                        .put("user", new UnmodifiableMapBuilder(5)
                                .put("username", new UnmodifiableMapBuilder(2)
                                        .put("kind", "Variable")
                                        .put("variableName", "username")
                                        .build())
                                .put("firstName", new UnmodifiableMapBuilder(2)
                                        .put("kind", "Variable")
                                        .put("variableName", "firstName")
                                        .build())
                                .put("lastName", new UnmodifiableMapBuilder(2)
                                        .put("kind", "Variable")
                                        .put("variableName", "lastName")
                                        .build())
                                .put("email", new UnmodifiableMapBuilder(2)
                                        .put("kind", "Variable")
                                        .put("variableName", "email")
                                        .build())
                                .put("role", new UnmodifiableMapBuilder(2)
                                        .put("kind", "Variable")
                                        .put("variableName", "role")
                                        .build())
                                .build())
                        .build(), true, Collections.emptyList())
        };

        /**
         * Stores insertUser as given, null included.
         */
        public Data(InsertUser insertUser) {
            this.insertUser = insertUser;
        }

        public InsertUser insertUser() {
            return this.insertUser;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // A null insertUser is written as a null object instead of asking it for a
                    // marshaller.
                    writer.writeObject($responseFields[0], insertUser != null ? insertUser.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            // Cached after the first call; the text embeds InsertUser.toString, which is cached in
            // turn.
            if ($toString == null) {
                $toString = "Data{"
                        + "insertUser=" + insertUser
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                // Null-safe comparison of the one field, so two Data with a null insertUser are
                // equal.
                return ((this.insertUser == null) ? (that.insertUser == null) : this.insertUser.equals(that.insertUser));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // With insertUser null, h is 1 * 1000003 = 1000003, and XOR with 0 keeps it at
            // 1000003. The value is stored before the volatile flag is set, so a reader that sees
            // the flag also sees the value.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (insertUser == null) ? 0 : insertUser.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class DataMapper implements ResponseFieldMapper<Data> {
            /**
             * Built once per DataMapper and reused for each map call.
             */
            final InsertUser.InsertUserMapper insertUserFieldMapper = new InsertUser.InsertUserMapper();

            @Override
            public Data map(ResponseReader reader) {
                // The anonymous ObjectReader adapts the stored InsertUserMapper to the shape
                // readObject expects, passing it the nested reader for the insertUser object.
                final InsertUser insertUser = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<InsertUser>() {
                    @Override
                    public InsertUser read(ResponseReader reader) {
                        return insertUserFieldMapper.map(reader);
                    }
                });
                return new Data(insertUser);
            }
        }
    }

    /**
     * The created user as returned in the reply. It has the same seven fields and nullability
     * rules as the query's User2 but is kept as its own class.
     */
    public static class InsertUser {
        final String __typename;

        final String id;

        final String firstName;

        final String lastName;

        final String username;

        final String email;

        final String role;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * marshaller and InsertUserMapper use positions 0 to 6 directly. The false/true flags
         * agree with which fields the constructor checks for null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
                ResponseField.forCustomType("id", "id", null, false, FieldType.ID, Collections.emptyList()),
                ResponseField.forString("firstName", "firstName", null, true, Collections.emptyList()),
                ResponseField.forString("lastName", "lastName", null, true, Collections.emptyList()),
                ResponseField.forString("username", "username", null, false, Collections.emptyList()),
                ResponseField.forString("email", "email", null, false, Collections.emptyList()),
                ResponseField.forString("role", "role", null, true, Collections.emptyList())
        };

        /**
         * Requires __typename, id, username and email. firstName, lastName and role accept null
         * even though the mutation demanded them as inputs.
         */
        public InsertUser(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = Utils.checkNotNull(id, "id == null");
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = Utils.checkNotNull(username, "username == null");
            this.email = Utils.checkNotNull(email, "email == null");
            this.role = role;
        }

        public String __typename() {
            return this.__typename;
        }

        public String id() {
            return this.id;
        }

        public String firstName() {
            return this.firstName;
        }

        public String lastName() {
            return this.lastName;
        }

        public String username() {
            return this.username;
        }

        public String email() {
            return this.email;
        }

        public String role() {
            return this.role;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The ID goes through the custom-scalar path; this cast depends on index 1
                    // being built with ResponseField.forCustomType.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    writer.writeString($responseFields[2], firstName);
                    writer.writeString($responseFields[3], lastName);
                    writer.writeString($responseFields[4], username);
                    writer.writeString($responseFields[5], email);
                    writer.writeString($responseFields[6], role);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                // Built once. Null optional fields appear as the text null.
                $toString = "InsertUser{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "firstName=" + firstName + ", "
                        + "lastName=" + lastName + ", "
                        + "username=" + username + ", "
                        + "email=" + email + ", "
                        + "role=" + role
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof InsertUser) {
                InsertUser that = (InsertUser) o;
                // Direct equals is used on the four fields the constructor made non-null; the
                // three optional fields compare null-safely.
                return this.__typename.equals(that.__typename) &&
                        this.id.equals(that.id) &&
                        ((this.firstName == null) ? (that.firstName == null) : this.firstName.equals(that.firstName)) &&
                        ((this.lastName == null) ? (that.lastName == null) : this.lastName.equals(that.lastName)) &&
                        this.username.equals(that.username) &&
                        this.email.equals(that.email) &&
                        ((this.role == null) ? (that.role == null) : this.role.equals(that.role));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Seven steps of multiplying by 1000003 and XOR-ing in a field hash, with 0 standing
            // for a null optional field; after the first step h is 1000003 ^
            // __typename.hashCode(). Overflow wraps around in int arithmetic.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= id.hashCode();
                h *= 1000003;
                h ^= (firstName == null) ? 0 : firstName.hashCode();
                h *= 1000003;
                h ^= (lastName == null) ? 0 : lastName.hashCode();
                h *= 1000003;
                h ^= username.hashCode();
                h *= 1000003;
                h ^= email.hashCode();
                h *= 1000003;
                h ^= (role == null) ? 0 : role.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class InsertUserMapper implements ResponseFieldMapper<InsertUser> {
            @Override
            public InsertUser map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // The scalar adapter for FieldType.ID produces an Object; the cast assumes it is a
                // String, matching the id field's type.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String firstName = reader.readString($responseFields[2]);
                final String lastName = reader.readString($responseFields[3]);
                final String username = reader.readString($responseFields[4]);
                final String email = reader.readString($responseFields[5]);
                final String role = reader.readString($responseFields[6]);
                // All fields are read before this constructor runs its null checks, so a missing
                // required value fails only here.
                return new InsertUser(__typename, id, firstName, lastName, username, email, role);
            }
        }
    }
}
