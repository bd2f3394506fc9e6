package it.welnolia;

import app.model.FieldType;

import cb.g_2;
import cb.h_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import r1.k_2;
import r1.l_2;
import r1.m_2;
import r1.o_2;
import r1.p_2;
import r1.r_2;

import t1.f_2;
import t1.n_2;
import t1.q_2;
import t1.s_2;
import t1.t_2;

/**
 * A mutation counterpart of the login query; the same rules on OPERATION_ID, variable names and
 * field arrays apply here.
 */
public final class RegisterUserMutation implements k_2<RegisterUserMutation.Data, RegisterUserMutation.Data, RegisterUserMutation.Variables> {
    /**
     * Must be changed whenever QUERY_DOCUMENT changes, or requests sent by id will run a different
     * mutation.
     */
    public static final String OPERATION_ID = "262aa1f9c80a70340185144df9e57caa7198160489489a58c48ffde0c4560c68";

    /**
     * All five variables are declared non-null (String!), which is why the constructor and builder
     * reject null for each.
     */
    public static final String QUERY_DOCUMENT = t1.k_2.a("mutation RegisterUser($username: String!, $firstName: String!, $lastName: String!, $email: String!, $role: String!) {\n  insertUser(user: {username: $username, firstName: $firstName, lastName: $lastName, email: $email, role: $role}) {\n    __typename\n    id\n    firstName\n    lastName\n    username\n    email\n    role\n  }\n}");

    public static final m_2 OPERATION_NAME = new m_2() {
        @Override public String name() {
            return "RegisterUser";
        }
    };

    private final Variables variables;

    /**
     * Every argument is checked before Variables is built, so a Variables instance never holds a
     * null value.
     */
    public RegisterUserMutation(String username, String firstName, String lastName, String email, String role) {
        t_2.b(username, "username == null");
        t_2.b(firstName, "firstName == null");
        t_2.b(lastName, "lastName == null");
        t_2.b(email, "email == null");
        t_2.b(role, "role == null");
        variables = new Variables(username, firstName, lastName, email, role);
    }

    @Override public String operationId() {
        return OPERATION_ID;
    }

    @Override public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    @Override public RegisterUserMutation.Data wrapData(RegisterUserMutation.Data data) {
        return data;
    }

    @Override public RegisterUserMutation.Variables variables() {
        return variables;
    }

    @Override public t1.m_2<RegisterUserMutation.Data> responseFieldMapper() {
        return new RegisterUserMutation.Data.DataMapper();
    }

    @Override public m_2 name() {
        return OPERATION_NAME;
    }

    @Override public h_2 composeRequestBody(boolean autoPersistQueries,
                                            boolean withQueryDocument, r_2 scalarTypeAdapters) {
        return t1.h_2.a(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public h_2 composeRequestBody(r_2 scalarTypeAdapters) {
        return t1.h_2.a(this, false, true, scalarTypeAdapters);
    }

    public o_2<RegisterUserMutation.Data> parse(g_2 source,
                                                r_2 scalarTypeAdapters) {
        return q_2.a(source, this, scalarTypeAdapters);
    }

    public h_2 composeRequestBody() {
        return t1.h_2.a(this, false, true, r_2.c_4);
    }

    public o_2<RegisterUserMutation.Data> parse(g_2 source) {
        return parse(source, r_2.c_4);
    }

    public o_2<RegisterUserMutation.Data> parse(h_2 body,
                                                r_2 scalarTypeAdapters) {
        return parse(new cb.e_2().c0(body), scalarTypeAdapters);
    }

    public o_2<RegisterUserMutation.Data> parse(h_2 body) {
        return parse(body, r_2.c_4);
    }

    public static Builder builder() {
        return new Builder();
    }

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
         * Repeats the constructor checks so a missing builder field fails here with its own
         * message.
         */
        public RegisterUserMutation build() {
            t_2.b(username, "username == null");
            t_2.b(firstName, "firstName == null");
            t_2.b(lastName, "lastName == null");
            t_2.b(email, "email == null");
            t_2.b(role, "role == null");
            return new RegisterUserMutation(username, firstName, lastName, email, role);
        }
    }

    public static final class Variables extends l_2.c_2 {
        private final String username;

        private final String firstName;

        private final String lastName;

        private final String email;

        private final String role;

        /**
         * Insertion order in the constructor fixes the iteration order: username, firstName,
         * lastName, email, role, matching the marshaller.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(String username, String firstName,
                  String lastName, String email, String role) {
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.role = role;
            // Keys must match the $-names in QUERY_DOCUMENT exactly, since the server binds
            // variables by name.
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

        @Override public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
        }

        /**
         * Writes the same five names as valueMap; adding a variable means updating the document,
         * both lists and the argument map in Data.$responseFields.
         */
        @Override public f_2 marshaller() {
            return new f_2() {
                @Override public void marshal(t1.g_2 writer) {
                    writer.e("username", username);
                    writer.e("firstName", firstName);
                    writer.e("lastName", lastName);
                    writer.e("email", email);
                    writer.e("role", role);
                }
            };
        }
    }

    public static class Data implements l_2.b_2 {
        final InsertUser insertUser;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * Mirrors the nested input object "user: {...}" from the document, with each entry
         * pointing at a variable by name; the s_2 sizes 1, 5 and 2 are the entry counts of each
         * level.
         */
        static final p_2[] $responseFields = {
                p_2.c("insertUser", "insertUser", new s_2(1)
                        .b("user", new s_2(5)
                                .b("username", new s_2(2)
                                        .b("kind", "Variable")
                                        .b("variableName", "username")
                                        .a())
                                .b("firstName", new s_2(2)
                                        .b("kind", "Variable")
                                        .b("variableName", "firstName")
                                        .a())
                                .b("lastName", new s_2(2)
                                        .b("kind", "Variable")
                                        .b("variableName", "lastName")
                                        .a())
                                .b("email", new s_2(2)
                                        .b("kind", "Variable")
                                        .b("variableName", "email")
                                        .a())
                                .b("role", new s_2(2)
                                        .b("kind", "Variable")
                                        .b("variableName", "role")
                                        .a())
                                .a())
                        .a(), true, Collections.emptyList())
        };

        public Data(InsertUser insertUser) {
            this.insertUser = insertUser;
        }

        public InsertUser insertUser() {
            return this.insertUser;
        }

        @Override
        public n_2 marshaller() {
            return new n_2() {
                @Override
                public void marshal(t1.p_2 writer) {
                    // insertUser is nullable in the response, so a null result writes a null
                    // object, not a nested one.
                    writer.d($responseFields[0], insertUser != null ? insertUser.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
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
                return ((this.insertUser == null) ? (that.insertUser == null) : this.insertUser.equals(that.insertUser));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Lazily memoized. The hash is 1000003 ^ insertUser.hashCode(), or 1000003 when
            // insertUser is null.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (insertUser == null) ? 0 : insertUser.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class DataMapper implements t1.m_2<Data> {
            final InsertUser.InsertUserMapper insertUserFieldMapper = new InsertUser.InsertUserMapper();

            @Override
            public Data map(t1.o_2 reader) {
                // Reads the single nested object; the mapper callback runs only when the field is
                // present.
                final InsertUser insertUser = reader.c($responseFields[0], new t1.o_2.c_2<InsertUser>() {
                    @Override
                    public InsertUser read(t1.o_2 reader) {
                        return insertUserFieldMapper.map(reader);
                    }
                });
                return new Data(insertUser);
            }
        }
    }

    /**
     * The record returned by the insert. It has the same required and nullable fields as
     * CheckUserLoginQuery.User2, even though the mutation sends all five values as non-null.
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
         * The index positions are shared with the marshaller and InsertUserMapper; keep all three
         * in the same order.
         */
        static final p_2[] $responseFields = {
                p_2.d("__typename", "__typename", null, false, Collections.emptyList()),
                p_2.a("id", "id", null, false, FieldType.ID, Collections.emptyList()),
                p_2.d("firstName", "firstName", null, true, Collections.emptyList()),
                p_2.d("lastName", "lastName", null, true, Collections.emptyList()),
                p_2.d("username", "username", null, false, Collections.emptyList()),
                p_2.d("email", "email", null, false, Collections.emptyList()),
                p_2.d("role", "role", null, true, Collections.emptyList())
        };

        public InsertUser(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
            // The server may return nulls for the nullable fields, but a missing __typename, id,
            // username or email throws here.
            this.__typename = t_2.b(__typename, "__typename == null");
            this.id = t_2.b(id, "id == null");
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = t_2.b(username, "username == null");
            this.email = t_2.b(email, "email == null");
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

        public n_2 marshaller() {
            return new n_2() {
                @Override
                public void marshal(t1.p_2 writer) {
                    writer.b($responseFields[0], __typename);
                    // The ID goes through the custom-scalar path; this cast depends on index 1
                    // being built with p_2.a.
                    writer.c((p_2.d_2) $responseFields[1], id);
                    writer.b($responseFields[2], firstName);
                    writer.b($responseFields[3], lastName);
                    writer.b($responseFields[4], username);
                    writer.b($responseFields[5], email);
                    writer.b($responseFields[6], role);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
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
                // Direct equals on required fields relies on the constructor null checks.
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

        public static final class InsertUserMapper implements t1.m_2<InsertUser> {
            @Override
            public InsertUser map(t1.o_2 reader) {
                final String __typename = reader.b($responseFields[0]);
                // The cast assumes the registered ID adapter produces a String.
                final String id = (String) reader.d((p_2.d_2) $responseFields[1]);
                final String firstName = reader.b($responseFields[2]);
                final String lastName = reader.b($responseFields[3]);
                final String username = reader.b($responseFields[4]);
                final String email = reader.b($responseFields[5]);
                final String role = reader.b($responseFields[6]);
                return new InsertUser(__typename, id, firstName, lastName, username, email, role);
            }
        }
    }
}
